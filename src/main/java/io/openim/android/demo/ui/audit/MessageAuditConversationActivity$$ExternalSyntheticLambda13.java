package io.openim.android.demo.ui.audit;

import java.util.function.BooleanSupplier;

public final class MessageAuditConversationActivity$$ExternalSyntheticLambda13 implements BooleanSupplier {
    public final MessageAuditConversationActivity f$0;
    public final String f$1;
    public final String f$2;
    public final String f$3;
    public final long f$4;
    public final long f$5;
    public final long f$6;
    public final String f$7;
    public final AuditProxyVideoDraft f$8;

    public MessageAuditConversationActivity$$ExternalSyntheticLambda13(MessageAuditConversationActivity activity, String first, String second, String third, long firstValue, long secondValue, long thirdValue, String fourth, AuditProxyVideoDraft draft) {
        this.f$0 = activity;
        this.f$1 = first;
        this.f$2 = second;
        this.f$3 = third;
        this.f$4 = firstValue;
        this.f$5 = secondValue;
        this.f$6 = thirdValue;
        this.f$7 = fourth;
        this.f$8 = draft;
    }

    @Override
    public final boolean getAsBoolean() {
        return MessageAuditConversationActivity.$r8$lambda$SK_jVxjbRBkAdRRfeH7hj2nU_64(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, this.f$7, this.f$8);
    }
}
