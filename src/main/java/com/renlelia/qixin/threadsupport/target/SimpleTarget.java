package com.renlelia.qixin.threadsupport.target;

/**
 * A target that only wants the result; override {@link #onFinished(Object)}.
 * @param <R> type of the result
 */
public class SimpleTarget<R> extends BaseTarget<R> {

    public SimpleTarget() {
    }
}
