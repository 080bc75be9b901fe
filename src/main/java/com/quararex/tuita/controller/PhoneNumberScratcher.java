/*
 * Reads the device phone number through PhoneUtil and passes it synchronously to onSuccess;
 * scratchNumber never calls onFailure, and a null callback discards the number.
 */
package com.quararex.tuita.controller;

import android.content.Context;

import com.quararex.util.PhoneUtil;

public class PhoneNumberScratcher {

    interface Callback {
        void onSuccess(String phone);
        void onFailure(String err);
    }

    static public void scratchNumber(Context context, Callback cb) {
        String phoneNum = PhoneUtil.getPhoneNumber(context);
        if( cb != null ) {
            cb.onSuccess(phoneNum);
        }
    }


}
