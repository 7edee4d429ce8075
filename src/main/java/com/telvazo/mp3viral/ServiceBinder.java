/*
 * Wraps a service in a Binder so that a client in the same process can cast the IBinder from
 * onBind and call getService to reach the instance.
 */
package com.telvazo.mp3viral;

import android.os.Binder;

/**
 * Hands the bound service itself to clients in the same process.
 */
public class ServiceBinder<T> extends Binder {
  private final T service;

  public ServiceBinder(T service) {
    this.service = service;
  }

  public T getService() {
    return service;
  }
}
