package com.cytetia.pokertime.utils;

/**
 * Kept by the message list, which creates one and applies none; it has no member to call.
 */
public class CircleTransformPicasso {
}
