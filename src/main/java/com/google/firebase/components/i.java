/*
 * Provider that keeps a container and component and, on every get, asks the container to build
 * that component's value.
 */
package com.google.firebase.components;

final class i implements b.c.c.f.a_2 {
  private final l a;
  private final d b;

  public static b.c.c.f.a_2 a(l container, d component) {
    return new i(container, component);
  }

  private i(l container, d component) {
    this.a = container;
    this.b = component;
  }

  @Override
  public Object get() {
    return l.access$400(a, b);
  }
}
