/*
 * Callback a view implements to receive an event name, success flag and values.
 */
package com.melbevia.uiobserver;

/** 用于向view通知数据变化的通用观察者
 */
public interface IUiObserver {
    void onEvent(String event, boolean success, Object[] values);
}
