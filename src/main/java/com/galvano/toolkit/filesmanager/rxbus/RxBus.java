package com.galvano.toolkit.filesmanager.rxbus;

import java.util.HashMap;

import rx.Observable;
import rx.Subscription;
import rx.functions.Action1;
import rx.schedulers.Schedulers;
import rx.android.schedulers.AndroidSchedulers;
import rx.subjects.PublishSubject;
import rx.subjects.SerializedSubject;
import rx.subscriptions.CompositeSubscription;

/**
 * 使用 RxJava 实现的事件总线，发布的事件会传给所有订阅了该事件类型的订阅者。
 */
public class RxBus {

    private static volatile RxBus instance;

    private SerializedSubject<Object, Object> subject = new SerializedSubject<>(PublishSubject.create());

    /**
     * Created on the first addSubscription. Keys are the subscribers themselves, so each instance
     * has its own group.
     */
    private HashMap<Object, CompositeSubscription> subscriptions;

    private RxBus() {
    }

    public static RxBus getInstance() {
        if (instance == null) {
            synchronized (RxBus.class) {
                if (instance == null) {
                    instance = new RxBus();
                }
            }
        }

        return instance;
    }

    /**
     * 发布一个事件
     *
     * @param event 要发布的事件
     */
    public void post(Object event) {
        subject.onNext(event);
    }

    /**
     * 得到事件总线上类型为 Class<T> 的事件的 Observable
     */
    public <T> Observable<T> observe(Class<T> clazz) {
        return subject.ofType(clazz);
    }

    /**
     * 订阅事件总线中的一个事件
     *
     * @param clazz The class of event(用作事件的类型标识) to add
     * @param onNext 对应于 {@link rx.Observer#onNext(Object) onNext} 函数的响应逻辑
     * @param onError 对应于 {@link rx.Observer#onError(Throwable) onError} 函数的响应逻辑
     * @param <T> The class of event(用作事件的类型标识) to add
     * @return 订阅的结果
     */
    public <T> Subscription subscribe(Class<T> clazz, Action1<T> onNext, Action1<Throwable> onError) {
        return observe(clazz)
                .onBackpressureBuffer()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(onNext, onError);
    }

    /**
     * 添加一个 RxBus 的订阅，按订阅者分组保存
     *
     * @param subscriber 订阅者
     * @param subscription 要保存的订阅
     */
    public void addSubscription(Object subscriber, Subscription subscription) {
        // removeSubscription returns early while the map is still null, so removing before any add
        // does nothing.
        if (subscriptions == null) {
            subscriptions = new HashMap<>();
        }

        Object key = subscriber;

        if (subscriptions.get(key) != null) {
            subscriptions.get(key).add(subscription);
        } else {
            CompositeSubscription subs = new CompositeSubscription();
            subs.add(subscription);
            subscriptions.put(key, subs);
        }
    }

    /**
     * 解除该订阅者所有的 RxBus 订阅
     *
     * @param subscriber 订阅者
     */
    public void removeSubscription(Object subscriber) {
        if (subscriptions == null) {
            return;
        }

        Object key = subscriber;

        if (!subscriptions.containsKey(key)) {
            return;
        }

        if (subscriptions.get(key) != null) {
            subscriptions.get(key).unsubscribe();
        }

        subscriptions.remove(key);
    }
}
