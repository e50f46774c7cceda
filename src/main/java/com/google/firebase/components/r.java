package com.google.firebase.components;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;

class r
  implements b.c.c.e.d, b.c.c.e.c_2
{
  private final Map<Class<?>, ConcurrentHashMap<b.c.c.e.b_2<Object>, Executor>> a = new HashMap<Class<?>, ConcurrentHashMap<b.c.c.e.b_2<Object>, Executor>>();
  private Queue<b.c.c.e.a_2<?>> b = new ArrayDeque();
  private final Executor c;

  r(Executor executor)
  {
    this.c = executor;
  }

  static void access$400(Map.Entry entry, b.c.c.e.a_2 event)
  {
    ((b.c.c.e.b_2) entry.getKey()).a(event);
  }

  private synchronized Set<Map.Entry<b.c.c.e.b_2<Object>, Executor>> b(b.c.c.e.a_2<?> event)
  {
    Map handlers = (Map) this.a.get(event.b());
    if (handlers == null) {
      return Collections.emptySet();
    }
    return handlers.entrySet();
  }

  // Stops queueing and delivers the events that were queued so far.
  void a()
  {
    Queue pending;
    synchronized (this)
    {
      if (this.b != null)
      {
        pending = this.b;
        this.b = null;
      }
      else
      {
        pending = null;
      }
    }
    if (pending != null)
    {
      Iterator iterator = pending.iterator();
      while (iterator.hasNext()) {
        a((b.c.c.e.a_2) iterator.next());
      }
    }
  }

  public void a(b.c.c.e.a_2<?> event)
  {
    com.google.android.gms.common.internal.p.a(event);
    synchronized (this)
    {
      if (this.b != null)
      {
        this.b.add(event);
        return;
      }
    }
    Iterator<Map.Entry<b.c.c.e.b_2<Object>, Executor>> iterator = b(event).iterator();
    while (iterator.hasNext())
    {
      Map.Entry<b.c.c.e.b_2<Object>, Executor> entry = iterator.next();
      entry.getValue().execute(q.a(entry, event));
    }
  }

  @Override
  public <T> void a(Class<T> type, b.c.c.e.b_2<? super T> handler)
  {
    a(type, this.c, handler);
  }

  @Override
  public synchronized <T> void a(Class<T> type, Executor executor, b.c.c.e.b_2<? super T> handler)
  {
    com.google.android.gms.common.internal.p.a(type);
    com.google.android.gms.common.internal.p.a(handler);
    com.google.android.gms.common.internal.p.a(executor);
    if (!this.a.containsKey(type)) {
      this.a.put(type, new ConcurrentHashMap());
    }
    ((ConcurrentHashMap) this.a.get(type)).put(handler, executor);
  }
}
