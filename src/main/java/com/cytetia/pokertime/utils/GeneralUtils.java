package com.cytetia.pokertime.utils;

import android.animation.ValueAnimator;
import android.content.Context;
import android.widget.TextView;

/**
 * Small helpers shared by the screens and the push receiver.
 */
public class GeneralUtils {

    private static GeneralUtils singletonObject;

    public static synchronized GeneralUtils getSingletonObject() {
        if (singletonObject == null) {
            singletonObject = new GeneralUtils();
        }
        return singletonObject;
    }

    /**
     * The first array's items, then the second's.
     */
    public String[] join(String[] first, String[] second) {
        String[] result = new String[first.length + second.length];
        System.arraycopy(first, 0, result, 0, first.length);
        System.arraycopy(second, 0, result, first.length, second.length);
        return result;
    }

    /**
     * Counts the text view from one cash amount to the other, shown as "$1,234"; it ends on the
     * final amount.
     */
    public void animateTextView(Context context, int initialValue, int finalValue, final TextView textview) {
        final NumberFormater numberFormater = NumberFormater.getInstance(context);
        ValueAnimator animator = ValueAnimator.ofInt(initialValue, finalValue);
        animator.setDuration(1000);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                textview.setText("$" + numberFormater.getNumberWithCommas((Integer) animation.getAnimatedValue()));
            }
        });
        animator.start();
    }
}
