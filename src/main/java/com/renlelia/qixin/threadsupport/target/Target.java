package com.renlelia.qixin.threadsupport.target;

import android.support.annotation.Nullable;

import com.renlelia.qixin.threadsupport.core.Request;
import com.renlelia.qixin.threadsupport.lifecycle.ILifecycleListener;

/**
 *
 * 一个Request所对应的目标.<br/>
 * 这个类实际上就是一个回调类,关联一个请求,同时监听外部Activity或者Fragment的生命周期.<br/>
 * @param <R> 泛型,请求结果的类型.<br/>
 */
public interface Target<R> extends ILifecycleListener {

    /**
     * 设置Target的标识,用于区分不同的Target.<br/>
     * @param name 标识
     */
    void setName(@Nullable String name);

    /**
     *
     * @return 返回标识,代表Target的唯一性,
     * 不能保证返回值一定不为空
     */
    @Nullable String getName();

    /**
     * 绑定当前Target到一个Request
     * @param request Request
     */
    void setRequest(@Nullable Request request);

    /**
     * 返回当前Target关联的Request
     * @return Request
     */
    @Nullable Request getRequest();

    /**
     * 请求结束时回调结果给Target<br/>
     * @param resource 泛型
     */
    void onFinished(R resource);

    /**
     * 请求被取消时回调
     */
    void onCanceled();

    /**
     * Target被清理时回调<br/>
     */
    void onCleared();

}
