// Stands in for the phone's system media-session service (ISessionManager, ISession and
// ISessionController): a controller's commands and transport controls reach the session's callback,
// and the session's metadata, playback state and events reach the controllers' callbacks.
package com.jalvero.ipod.stubs

import android.content.Context
import android.media.session.MediaController
import android.media.session.MediaSessionManager
import android.os.Binder
import android.os.Process
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowMediaSessionManager
import org.robolectric.util.ReflectionHelpers
import java.lang.reflect.Proxy
import java.util.concurrent.CopyOnWriteArrayList

object MediaSessionService {
  private fun type(name: String) = Class.forName("android.media.session.$name")

  /** A fake of the hidden interface [name]; calls that [answer] does not handle return nothing. */
  private fun fake(name: String, answer: (String, Array<Any?>) -> Any?): Any {
    val binder = Binder()
    return Proxy.newProxyInstance(javaClass.classLoader, arrayOf(type(name))) { self, method, args ->
      val a = args ?: arrayOf()
      when (method.name) {
        "asBinder" -> binder
        "hashCode" -> System.identityHashCode(self)
        "equals" -> self === a[0]
        "toString" -> "fake $name"
        else -> answer(method.name, a) ?: when (method.returnType) {
          java.lang.Boolean.TYPE -> false
          Integer.TYPE -> 0
          java.lang.Long.TYPE -> 0L
          else -> null
        }
      }
    }
  }

  val manager = fake("ISessionManager") { name, a -> if (name == "createSession") session(a[0] as String, a[1]!!) else null }

  private fun session(packageName: String, callback: Any): Any {
    val callbackType = type("ISessionCallback")
    val listenerType = type("ISessionControllerCallback")
    val listeners = CopyOnWriteArrayList<Any>()
    val state = HashMap<String, Any?>()
    fun tell(name: String, vararg a: Any?) =
      listeners.forEach { l -> listenerType.methods.first { it.name == name }.invoke(l, *a) }
    val controller = fake("ISessionController") { name, a ->
      // A transport call x(pkg, ...) or sendX(pkg, ...) becomes onX(pkg, pid, uid, ...) on the session.
      val on = "on" + name.removePrefix("send").replaceFirstChar(Char::uppercase)
      val target = callbackType.methods.firstOrNull { it.name == on && it.parameterCount == a.size + 2 }
      when {
        name == "registerCallback" -> listeners.add(a[1]!!)
        name == "unregisterCallback" -> listeners.remove(a[0])
        name == "getPackageName" -> packageName
        name.startsWith("get") -> state[name.removePrefix("get")]
        target != null -> target.invoke(callback, a[0], Process.myPid(), Process.myUid(), *a.copyOfRange(1, a.size))
        else -> null
      }
    }
    return fake("ISession") { name, a ->
      when (name) {
        "getController" -> controller
        "setMetadata" -> { state["Metadata"] = a[0]; tell("onMetadataChanged", a[0]) }
        "setPlaybackState" -> { state["PlaybackState"] = a[0]; tell("onPlaybackStateChanged", a[0]) }
        "setExtras" -> { state["Extras"] = a[0]; tell("onExtrasChanged", a[0]) }
        "setFlags" -> state["Flags"] = (a[0] as Int).toLong()
        "sendEvent" -> tell("onEvent", a[0], a[1])
        "destroySession" -> tell("onSessionDestroyed")
        else -> null
      }
    }
  }
}

/** Puts the fake service into every MediaSessionManager. */
@Implements(MediaSessionManager::class)
class MediaSessionManagerShadow : ShadowMediaSessionManager() {
  @field:RealObject
  private lateinit var real: MediaSessionManager

  @Implementation
  override fun __constructor__(context: Context) {
    super.__constructor__(context)
    ReflectionHelpers.setField(real, "mService", MediaSessionService.manager)
  }
}

/** Lets MediaController's getMetadata and getPlaybackState ask the session, unlike the stock shadow. */
@Implements(MediaController::class)
class MediaControllerShadow
