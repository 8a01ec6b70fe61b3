// Part of the AppBrain ad service stand-in: conversion events are logged, not sent.
package com.appbrain;

import android.util.Log;

public class AdvertiserService {

    public void sendConversionEvent(String eventName, int value) {
        Log.i("AppBrain", "conversion " + eventName + ": " + value);
    }
}
