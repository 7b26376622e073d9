/*
 * Keeps four untyped slots whose meaning depends on the constructor and on which methods an
 * instance is used with. The roles are a fragment registry (added list, active map keyed by who,
 * state view model), a duplicate-name tracker, a queue of client calls with a lazily started
 * executor, a single auth service transaction and an XML transform matcher. Each method casts the
 * slots to the types its role needs, so a method from another role on the same instance can fail
 * with ClassCastException. Fragment methods lock the added list when changing or copying it, while
 * call-queue methods lock the store itself.
 */
package app.fragment;

import android.accounts.Account;
import android.content.Context;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;
import android.util.Log;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManagerViewModel;
import androidx.fragment.app.FragmentStateManager;

import app.auth.AuthResults;
import app.auth.BinderCall;
import app.calls.ClientCall;
import app.net.NamedThreadFactory;
import app.net.NetUtil;
import app.support.Casts;
import app.xml.ArrayMatcher;

import com.google.android.gms.internal.auth.K_2;
import com.google.android.gms.internal.auth.T_2;
import com.google.android.gms.internal.auth.g_2;
import com.google.android.gms.internal.auth.u_2;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.simpleframework.xml.transform.Matcher;
import org.simpleframework.xml.transform.Transform;

public final class FragmentStore implements BinderCall, Matcher {
   public Object state;
   public Object active;
   public Object pending;
   public Object added;

   /**
    * Kind 2 prepares the fragment registry (one list, two maps) and 6 prepares three call deques.
    * Kind 4 leaves every slot null, and any other value leaves added and state null and makes
    * pending an empty list.
    */
   public FragmentStore(int kind) {
      switch (kind) {
         case 2:
            this.added = new ArrayList();
            this.active = new HashMap();
            this.pending = new HashMap();
            return;
         case 4:
            return;
         case 6:
            this.active = new ArrayDeque();
            this.pending = new ArrayDeque();
            this.state = new ArrayDeque();
            return;
         default:
            this.added = null;
            this.pending = new ArrayList();
            this.state = null;
            this.active = "";
            return;
      }
   }

   /**
    * Leaves all slots null, which registerName relies on: a null active or pending counts as an
    * empty slot.
    */
   public FragmentStore() {
   }

   // Returns true when the name has been seen before.
   public final boolean registerName(String name) {
      // The first two distinct names sit in active and pending, so short field lists need no set;
      // only a third distinct name spills both into a HashSet in state. For names a, b, c, a: a
      // and b fill the slots, c creates the set {a, b, c}, and the final a fails to add, returning
      // true.
      String first = (String)this.active;
      if (first == null) {
         this.active = name;
         return false;
      } else if (name.equals(first)) {
         return true;
      } else {
         String second = (String)this.pending;
         if (second == null) {
            this.pending = name;
            return false;
         } else if (name.equals(second)) {
            return true;
         } else {
            if ((HashSet)this.state == null) {
               HashSet seen = new HashSet(16);
               this.state = seen;
               seen.add((String)this.active);
               ((HashSet)this.state).add((String)this.pending);
            }
            return !((HashSet)this.state).add(name);
         }
      }
   }

   public FragmentStore(Object added) {
      this.added = added;
   }

   public final void addFragment(Fragment fragment) {
      // The duplicate check runs outside the lock, while the add is synchronized on the same list
      // that getAddedFragments copies under; afterwards the fragment's k flag is set.
      if (((ArrayList)this.added).contains(fragment)) {
         throw new IllegalStateException("Fragment already added: " + fragment);
      } else {
         synchronized ((ArrayList)this.added) {
            ((ArrayList)this.added).add(fragment);
         }

         fragment.k = true;
      }
   }

   public final Fragment findActiveFragment(String who) {
      // Returns null both for an unknown who and for one that makeInactive has mapped to null.
      FragmentStateManager manager = (FragmentStateManager)((HashMap)this.active).get(who);
      if (manager != null) {
         return manager.c;
      }
      return null;
   }

   public final Fragment findFragmentByWho(String who) {
      for (FragmentStateManager manager : (Collection<FragmentStateManager>)((HashMap)this.active).values()) {
         if (manager != null) {
            Fragment fragment = manager.c;
            // A fragment whose e does not match hands the search to the store reached through its
            // t.c, so nested stores are searched depth first and the first hit in map order wins.
            if (!who.equals(fragment.e)) {
               fragment = fragment.t.c.findFragmentByWho(who);
            }

            if (fragment != null) {
               return fragment;
            }
         }
      }

      return null;
   }

   public final void finishCall(ClientCall call) {
      // State holds the running calls; removal happens under the store's lock, and a call that was
      // never running is an error. promoteQueuedCalls then takes the lock again on its own.
      ArrayDeque runningCalls = (ArrayDeque)this.state;
      synchronized (this) {
         if (!runningCalls.remove(call)) {
            throw new AssertionError("Call wasn't in-flight!");
         }
      }

      promoteQueuedCalls();
   }

   /**
    * Lists only live managers, dropping the null entries that makeInactive leaves behind.
    */
   public final ArrayList getActiveFragmentList() {
      ArrayList managers = new ArrayList();
      for (FragmentStateManager manager : (Collection<FragmentStateManager>)((HashMap)this.active).values()) {
         if (manager != null) {
            managers.add(manager);
         }
      }

      return managers;
   }

   /**
    * Unlike getActiveFragmentList, this keeps one entry per key, with a null for each inactive
    * one, so the result's size matches the map's.
    */
   public final ArrayList getFragmentStates() {
      ArrayList fragments = new ArrayList();
      for (FragmentStateManager manager : (Collection<FragmentStateManager>)((HashMap)this.active).values()) {
         if (manager != null) {
            fragments.add(manager.c);
         } else {
            fragments.add(null);
         }
      }

      return fragments;
   }

   public final void makeActive(FragmentStateManager manager) {
      Fragment fragment = manager.c;
      String who = fragment.e;
      HashMap activeManagers = (HashMap)this.active;
      // An existing live manager for the same who is kept and the new one ignored, while a key
      // that makeInactive nulled out can be reused. Logging happens only at verbose level (2).
      if (activeManagers.get(who) == null) {
         activeManagers.put(fragment.e, manager);
         if (Log.isLoggable("FragmentManager", 2)) {
            Log.v("FragmentManager", "Added fragment to active set " + fragment);
         }
      }
   }

   public final void makeInactive(FragmentStateManager manager) {
      Fragment fragment = manager.c;
      // Fragments with A set are also passed to the view model in state before they leave the
      // active map.
      if (fragment.A) {
         ((FragmentManagerViewModel)this.state).d(fragment);
      }

      // The key stays in the map with a null value rather than being removed; the log line appears
      // only when a manager was actually there.
      if ((FragmentStateManager)((HashMap)this.active).put(fragment.e, null) != null) {
         if (Log.isLoggable("FragmentManager", 2)) {
            Log.v("FragmentManager", "Removed fragment from active set " + fragment);
         }
      }
   }

   public final List getAddedFragments() {
      // An empty list returns a shared immutable list without locking; otherwise the copy is made
      // under the list's lock, so callers can iterate it while others add.
      if (((ArrayList)this.added).isEmpty()) {
         return Collections.emptyList();
      } else {
         synchronized ((ArrayList)this.added) {
            return new ArrayList((ArrayList)this.added);
         }
      }
   }

   public final void promoteQueuedCalls() {
      byte[] emptyBytes = NetUtil.emptyBytes;
      ArrayList executable = new ArrayList();
      synchronized (this) {
         Iterator readyCalls = ((ArrayDeque)this.active).iterator();
         if (readyCalls.hasNext()) {
            Casts.verify(readyCalls.next());
            // The limit of 64 is compared against the pending deque, which getRunningCallCount
            // counts together with state.
            if (((ArrayDeque)this.pending).size() < 64) {
               throw null;
            }
         }

         getRunningCallCount();
      }

      if (executable.size() > 0) {
         Casts.verify(executable.get(0));
         startDispatcher();
         throw null;
      }
   }

   /**
    * Counts pending plus state under the store's lock; deques of sizes 3 and 2 give 5.
    */
   public final synchronized int getRunningCallCount() {
      return ((ArrayDeque)this.pending).size() + ((ArrayDeque)this.state).size();
   }

   @Override
   public final Object call(IBinder binder) throws RemoteException, IOException {
      int marker = K_2.b;
      T_2 service;
      if (binder == null) {
         service = null;
      } else {
         // A binder from the same process yields its local interface directly; otherwise the
         // binder is wrapped in a u_2 proxy under the same descriptor.
         IInterface local = binder.queryLocalInterface("com.google.android.auth.IAuthManagerService");
         if (local instanceof T_2) {
            service = (T_2)local;
         } else {
            service = new u_2(binder, "com.google.android.auth.IAuthManagerService", 0);
         }
      }

      com.google.android.gms.internal.auth.a proxy = (u_2)service;
      // The request holds, in order, the interface token, the Account from added, the string from
      // active and the Bundle from pending. Parcels are read in write order, so this sequence must
      // stay fixed.
      Parcel request = Parcel.obtain();
      request.writeInterfaceToken(proxy.c);
      g_2.b(request, (Account)this.added);
      request.writeString((String)this.active);
      g_2.b(request, (Bundle)this.pending);
      // Transaction code 5 is sent, and the reply is recycled once the Bundle has been read from
      // it.
      Parcel reply = proxy.c(request, 5);
      Bundle bundle = (Bundle)g_2.a(reply, Bundle.CREATOR);
      reply.recycle();
      // A null Bundle becomes an IOException; otherwise AuthResults turns it into the result using
      // the Context in state.
      if (bundle == null) {
         throw new IOException("Service call returned null");
      } else {
         return AuthResults.fromBundle((Context)this.state, bundle);
      }
   }

   @Override
   public final Transform match(Class type) throws NoSuchMethodException {
      // The matcher in active is tried first, and only a null from it routes the type further.
      // Arrays go to the ArrayMatcher in state, primitives such as int.class to added, and
      // everything else, e.g. String.class, to pending.
      Transform transform = ((Matcher)this.active).match(type);
      if (transform != null) {
         return transform;
      } else if (type.isArray()) {
         return ((ArrayMatcher)this.state).match(type);
      } else {
         return type.isPrimitive() ? ((org.simpleframework.xml.strategy.a)this.added).match(type) : ((org.simpleframework.xml.strategy.a)this.pending).match(type);
      }
   }

   public final synchronized void startDispatcher() {
      // The executor is created once and kept in added, and the synchronized method stops two
      // callers from creating two pools. Zero core threads, an unbounded maximum and a
      // SynchronousQueue mean each task is handed to an idle thread or starts a new one; idle
      // threads exit after 60 seconds.
      if ((ThreadPoolExecutor)this.added == null) {
         TimeUnit unit = TimeUnit.SECONDS;
         SynchronousQueue<Runnable> queue = new SynchronousQueue<>();
         String name = NetUtil.clientName + " Dispatcher";
         NamedThreadFactory threadFactory = new NamedThreadFactory(name, false);
         this.added = new ThreadPoolExecutor(0, Integer.MAX_VALUE, 60L, unit, queue, threadFactory);
      }
   }
}
