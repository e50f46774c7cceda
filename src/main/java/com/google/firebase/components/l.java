/*
 * Builds a component container. The constructor gathers a built-in component for the event hub r,
 * every registrar's components and the extra components. It hands the full list to m.a, then wraps
 * each component in a provider keyed by the component. a() maps each interface of components whose
 * g() is true to that provider and then checks required dependencies. b() groups the providers of
 * the other components by interface into set providers. a(boolean) forces instances, then makes r
 * deliver the events it queued meanwhile.
 */
package com.google.firebase.components;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;

public class l extends a_2 {
  /**
   * Returned by d(Class) for any interface that no set component provides.
   */
  private static final b.c.c.f.a_2<Set<Object>> e = k.a();

  private final Map<d<?>, s<?>> a = new HashMap();
  private final Map<Class<?>, s<?>> b = new HashMap();
  private final Map<Class<?>, s<Set<?>>> c = new HashMap();
  private final r d_3;

  public l(Executor executor, Iterable<h> registrars, d<?>... components) {
    this.d_3 = new r(executor);
    ArrayList list = new ArrayList();
    // Lists the hub under the two event interfaces r implements, so it is resolved like any other
    // component.
    list.add(d.a(this.d_3, r.class, new Class[] { b.c.c.e.d.class, b.c.c.e.c_2.class }));
    Iterator<h> registrarIterator = registrars.iterator();
    while (registrarIterator.hasNext())
    {
      h registrar = registrarIterator.next();
      list.addAll(registrar.getComponents());
    }
    Collections.addAll(list, components);
    m.a(list);
    Iterator componentIterator = list.iterator();
    while (componentIterator.hasNext())
    {
      d component = (d) componentIterator.next();
      // The wrapped i calls access$400 below to build the value.
      this.a.put(component, new s(i.a(this, component)));
    }
    a();
    b();
  }

  static Object access$400(l container, d component)
  {
    return component.b().a(new u(component, container));
  }

  // Collects the values of the given providers into an unmodifiable set.
  static Set access$500(Set providers)
  {
    HashSet values = new HashSet();
    Iterator iterator = providers.iterator();
    while (iterator.hasNext()) {
      // Calls get on every provider now, so all of them are built when the set is made.
      values.add(((s) iterator.next()).get());
    }
    return Collections.unmodifiableSet(values);
  }

  // Registers the providers of value components under each of their interfaces.
  private void a()
  {
    Iterator iterator = this.a.entrySet().iterator();
    while (iterator.hasNext())
    {
      Map.Entry entry = (Map.Entry) iterator.next();
      d component = (d) entry.getKey();
      if (!component.g())
      {
        continue;
      }
      s provider = (s) entry.getValue();
      Iterator interfaceIterator = component.c().iterator();
      while (interfaceIterator.hasNext())
      {
        Class type = (Class) interfaceIterator.next();
        // If two such components share an interface, the one iterated last wins, and HashMap
        // iteration order is not defined.
        this.b.put(type, provider);
      }
    }
    c();
  }

  // Groups the providers of set components by interface.
  private void b()
  {
    HashMap map = new HashMap();
    Iterator iterator = this.a.entrySet().iterator();
    while (iterator.hasNext())
    {
      Map.Entry entry = (Map.Entry) iterator.next();
      d component = (d) entry.getKey();
      if (component.g())
      {
        continue;
      }
      s provider = (s) entry.getValue();
      Iterator interfaceIterator = component.c().iterator();
      while (interfaceIterator.hasNext())
      {
        Class type = (Class) interfaceIterator.next();
        if (!map.containsKey(type)) {
          map.put(type, new HashSet());
        }
        ((Set) map.get(type)).add(provider);
      }
    }
    iterator = map.entrySet().iterator();
    while (iterator.hasNext())
    {
      Map.Entry entry = (Map.Entry) iterator.next();
      Set providers = (Set) entry.getValue();
      // Each interface gets one provider over its whole group of providers, wrapped by j.a.
      this.c.put((Class) entry.getKey(), new s(j.a(providers)));
    }
  }

  // Fails when a required dependency has no registered provider.
  private void c()
  {
    Iterator componentIterator = this.a.keySet().iterator();
    while (componentIterator.hasNext())
    {
      d component = (d) componentIterator.next();
      Iterator dependencyIterator = component.a().iterator();
      while (dependencyIterator.hasNext())
      {
        n dependency = (n) dependencyIterator.next();
        // A dependency is skipped when its c() is false or its interface has a provider. Only
        // value providers in map b count here.
        if (!dependency.c() || this.b.containsKey(dependency.a()))
        {
          continue;
        }
        throw new t(String.format("Unsatisfied dependency for component %s: %s", new Object[] { component, dependency.a() }));
      }
    }
  }

  public void a(boolean eager)
  {
    Iterator iterator = this.a.entrySet().iterator();
    while (iterator.hasNext())
    {
      Map.Entry entry = (Map.Entry) iterator.next();
      d component = (d) entry.getKey();
      s provider = (s) entry.getValue();
      // Builds the value when e() is true, or when f() is true and eager is set. Example: with
      // eager false only e() components are built.
      if (!component.e() && (!component.f() || !eager))
      {
        continue;
      }
      provider.get();
    }
    // Runs after instantiation, so events posted while values were built are delivered, and later
    // events go straight to handlers.
    this.d_3.a();
  }

  @Override
  public <T> b.c.c.f.a_2<T> c(Class<T> type)
  {
    com.google.android.gms.common.internal.p.a(type, "Null interface requested.");
    // Returns null when no value component declares the interface; the cast is unchecked.
    return (b.c.c.f.a_2<T>) this.b.get(type);
  }

  @Override
  public <T> b.c.c.f.a_2<Set<T>> d(Class<T> type)
  {
    s provider = this.c.get(type);
    if (provider != null) {
      return provider;
    }
    return (b.c.c.f.a_2<Set<T>>) (b.c.c.f.a_2) e;
  }
}
