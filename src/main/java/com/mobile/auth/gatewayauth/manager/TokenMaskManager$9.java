/*
 * Callback that reports the result of a login-token update made while updating a mask. onError and
 * onSuccess cast the untyped result and pass it to the report methods. Those send a fixed message,
 * plus the error text on failure, to an object taken from the owning manager. Each step catches
 * any throwable and gives it to ExceptionProcessor, and a throwable from that call is given to it
 * once more.
 */
package com.mobile.auth.gatewayauth.manager;

import com.mobile.auth.gatewayauth.ExceptionProcessor;

class TokenMaskManager$9 implements RequestCallback {
   /**
    * Set once in the constructor and used only to reach the object that receives the messages.
    */
   final TokenMaskManager manager;

   TokenMaskManager$9(TokenMaskManager tokenMaskManager) {
      this.manager = tokenMaskManager;
   }

   public void reportUpdateFailure(com.mobile.auth.gatewayauth.manager.base.b error) {
      try {
         // A null error is sent as empty text, so toString is never called on null.
         TokenMaskManager.access$101500(this.manager).e("Update LoginToken failed when update mask!", error == null ? "" : error.toString());
      } catch (Throwable throwable) {
         try {
            ExceptionProcessor.processException(throwable);
         } catch (Throwable nested) {
            ExceptionProcessor.processException(nested);
         }
      }

   }

   public void reportUpdateSuccess(String result) {
      try {
         TokenMaskManager.access$101500(this.manager).a("Update LoginToken success when update mask!");
      } catch (Throwable throwable) {
         try {
            ExceptionProcessor.processException(throwable);
         } catch (Throwable nested) {
            ExceptionProcessor.processException(nested);
         }
      }

   }

   @Override
   public void onError(Object error) {
      try {
         // An error of any other type makes the cast throw, and the catch below hands that to
         // ExceptionProcessor.
         this.reportUpdateFailure((com.mobile.auth.gatewayauth.manager.base.b)error);
      } catch (Throwable throwable) {
         try {
            ExceptionProcessor.processException(throwable);
         } catch (Throwable nested) {
            ExceptionProcessor.processException(nested);
         }
      }

   }

   @Override
   public void onSuccess(Object result) {
      try {
         // A null result passes the cast, and so does any String; any other type throws and is
         // handled below.
         this.reportUpdateSuccess((String)result);
      } catch (Throwable throwable) {
         try {
            ExceptionProcessor.processException(throwable);
         } catch (Throwable nested) {
            ExceptionProcessor.processException(nested);
         }
      }

   }
}
