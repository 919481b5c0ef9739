package io.openim.android.ouiconversation.utils;

import static org.junit.Assert.assertEquals;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

/** A copied message split into the parts a user may want to copy. */
public class SmartCopyParserTest {
    @Test
    public void copiedTextIsParsedIntoItsParts() {
        String text = "姓名：张三\n手机号：+86 138 0013 8000\n"
                + "地址：上海市黄浦区人民大道200号 邮箱：zhang.san@example.com\n"
                + "身份证 11010519491231002X\n卡号 6222020200001234562\n见 https://example.com/a/b).";
        assertEquals(List.of(
                "NAME 张三", "PHONE +8613800138000", "ADDRESS 上海市黄浦区人民大道200号",
                "EMAIL zhang.san@example.com", "ID_CARD 11010519491231002X",
                "BANK_CARD 6222020200001234562", "URL https://example.com/a/b"), parts(text));
    }

    /** "ID" is a label only as a word of its own. */
    @Test
    public void idInsideAWordIsNoLabel() {
        assertEquals(List.of(), parts("Android 12345, I said hello there"));
        assertEquals(List.of("USER_ID abc123"), parts("ID: abc123"));
    }

    /** Other lines become parts only beside a concrete value, and a short Han line reads as a name. */
    @Test
    public void linesBesideAValueBecomeParts() {
        assertEquals(List.of("NAME 李四", "PHONE 13800138000", "LINE see you at 5"),
                parts("李四\n13800138000\nsee you at 5"));
        assertEquals(List.of(), parts("李四\nsee you at 5"));
    }

    @Test
    public void numbersFailingTheirChecksAreNotCards() {
        assertEquals(List.of(), parts("身份证 110105194912310021 卡号 6222020200001234563"));
    }

    private static List<String> parts(String text) {
        return SmartCopyParser.parse(text).stream()
                .map(entity -> entity.getType() + " " + entity.getValue())
                .collect(Collectors.toList());
    }
}
