/*
 * Provides a partial Target that only stores a name and a bound Request in plain fields and leaves
 * the result, cancel, clear and lifecycle callbacks empty, so subclasses override just the
 * callbacks they need.
 */
package com.renlelia.qixin.threadsupport.target;

import android.support.annotation.Nullable;

import com.renlelia.qixin.threadsupport.core.Request;

/**
 *
 * BaseTarget是Target的扩展类,该抽象泛型类不关注生命周期相关的方法,也不需要callback.<br/>
 * So, {@link #setRequest(Request)}、{@link #getRequest()}、{@link #getName()}和
 * {@link #setName(String)}已经实现,其他的接口方法默认是空实现,具体使用时根据业务需要<br/>
 * @param <R> 泛型类型
 */
public abstract class BaseTarget<R> implements Target<R> {

    private String mName;

    /**
     * Holds whatever was last passed to setRequest, including null; nothing in this class clears
     * it, not even onCleared.
     */
    private Request mRequest;

    @Override
    public void setName(@Nullable String name) {
        mName = name;
    }

    @Nullable
    @Override
    public String getName() {
        return mName;
    }

    @Override
    public void setRequest(Request request) {
        mRequest = request;
    }

    @Nullable
    @Override
    public Request getRequest() {
        return mRequest;
    }

    @Override
    public void onFinished(R resource) {
        //do nothing
    }

    @Override
    public void onCanceled() {
        //do nothing
    }

    @Override
    public void onCleared() {
        //do nothing
    }

    @Override
    public void onStart() {
        //do nothing
    }

    @Override
    public void onStop() {
        //do nothing
    }

    @Override
    public void onDestroy() {
        //do nothing
    }

    @Override
    public String toString() {
        // Only the name is printed, so two targets with the same name but different requests look
        // identical, and a null name prints as null.
        return "BaseTarget{" +
                "name='" + mName + '\'' +
                '}';
    }
}
