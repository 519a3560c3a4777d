// Host stand-in: the IDE's account sign-in. Signed out until the user signs in through this
// stand-in's own prompt (an email asked for in a dialog); it issues no token or entitlement.
package com.android.tools.idea.login

import java.awt.GraphicsEnvironment
import javax.swing.JOptionPane
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.swing.Swing
import kotlinx.coroutines.withContext

/** The account the IDE is signed in with, if any. */
object LoginService {
  /**
   * A signed-in account: its email and the name shown for it. An @gmail.com address is a consumer
   * account; any other is a workspace account.
   */
  data class Account(val email: String, val name: String) {
    /** Whether the account belongs to a workspace (business) rather than a consumer. */
    val isWorkspace: Boolean
      get() = !email.endsWith("@gmail.com")
  }

  private val _account = MutableStateFlow<Account?>(null)

  /** The signed-in account, null while signed out. */
  val account: StateFlow<Account?> = _account.asStateFlow()

  /**
   * Asks for an account email in a dialog and signs it in; without a display, or when the dialog
   * is cancelled, the user stays signed out. Returns the signed-in account.
   */
  suspend fun logIn(): Account? {
    if (GraphicsEnvironment.isHeadless()) return _account.value
    val email =
      withContext(Dispatchers.Swing) {
        JOptionPane.showInputDialog(null, "Account email:", "Sign in", JOptionPane.PLAIN_MESSAGE)
      }
    email?.trim()?.takeIf { it.isNotEmpty() }?.let {
      _account.value = Account(it, it.substringBefore('@'))
    }
    return _account.value
  }

  /** Signs the account out. */
  fun logOut() {
    _account.value = null
  }
}
