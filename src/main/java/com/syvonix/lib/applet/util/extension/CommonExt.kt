package com.syvonix.lib.applet.util.extension

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.support.v4.content.ContextCompat
import android.support.v7.widget.Toolbar
import android.graphics.drawable.Drawable
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import com.google.gson.JsonElement
import com.syvonix.uniplugins_mopsdk.R

fun Boolean?.isTrue(): Boolean = this == true

/**
 * Null is neither: null.isFalse() is false.
 */
fun Boolean?.isFalse(): Boolean = this == false

/**
 * A flag that is null counts as not set.
 */
fun Boolean?.isEnabledFlag(): Boolean = this == true

/**
 * Null never matches; with no values given the result is false.
 */
fun Int?.containsValue(vararg values: Int): Boolean = this != null && this in values

fun String?.isNotEmptyText(): Boolean = !isNullOrEmpty()

/**
 * Null, JSON null, and an empty object, array or string are all empty.
 */
fun JsonElement?.isNullOrEmpty(): Boolean = when {
    this == null || isJsonNull -> true
    isJsonObject -> asJsonObject.size() == 0
    isJsonArray -> asJsonArray.size() == 0
    else -> asString.isEmpty()
}

/**
 * ContextCompat also answers on versions where permissions are granted at install.
 */
fun Context.hasPermission(permission: String): Boolean =
    ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED

/**
 * Runs [action] after [delayMillis]; a later call on the same view replaces a pending one.
 */
fun View.postDelayWithRemember(delayMillis: Long, action: () -> Unit) {
    (getTag(R.id.fin_applet_tag_delayed_action) as? Runnable)?.let { removeCallbacks(it) }
    val runnable = Runnable {
        // Cleared before action runs, so action can post a new delayed action on the same view.
        setTag(R.id.fin_applet_tag_delayed_action, null)
        action()
    }
    // The tag keeps the pending runnable so the next call can cancel it.
    setTag(R.id.fin_applet_tag_delayed_action, runnable)
    postDelayed(runnable, delayMillis)
}

/**
 * Runs [action] for each item of a copy of the list; an item that throws goes to [onError] and
 * the rest still run.
 */
fun <T> Collection<T>.copyForEachSafety(action: (T) -> Unit, onError: (Throwable) -> Unit) {
    // The copy lets action change the collection without a ConcurrentModificationException.
    toList().forEach {
        try {
            action(it)
        } catch (e: Throwable) {
            onError(e)
        }
    }
}

/**
 * Takes every item out of the collection, then runs [action] on each in order.
 */
fun <T> MutableCollection<T>.runEach(action: (T) -> Unit) {
    val items = toList()
    // Cleared first, so items that action adds wait for the next call instead of running in this
    // pass.
    clear()
    items.forEach(action)
}

/**
 * Height of the system navigation bar below the view's window, 0 when none is shown.
 */
fun View.getNavigationBarHeightIfShown(): Int {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
        return 0
    }
    val insets = rootWindowInsets ?: return 0
    // With the keyboard up systemWindowInsetBottom includes it while the stable inset does not;
    // with the bar hidden systemWindowInsetBottom is 0.
    return minOf(insets.stableInsetBottom, insets.systemWindowInsetBottom)
}

/**
 * The ImageView that shows the toolbar's logo; null while it has none.
 */
fun getNavigationLogo(toolbar: Toolbar): ImageView? {
    val logo = toolbar.logo ?: return null
    // The navigation button is an ImageButton that may show the same drawable, so it is excluded.
    return (0 until toolbar.childCount).map { toolbar.getChildAt(it) }
        .firstOrNull { it is ImageView && it !is ImageButton && it.drawable === logo } as? ImageView
}

/**
 * Sets the background of the toolbar's navigation (back) button, if it has one.
 */
fun setNavigationButtonBackground(toolbar: Toolbar, background: Drawable?) {
    // Matched by identity with navigationIcon, so a copy of the drawable is not found.
    val icon = toolbar.navigationIcon ?: return
    (0 until toolbar.childCount).map { toolbar.getChildAt(it) }
        .firstOrNull { it is ImageButton && it.drawable === icon }
        ?.background = background
}

/**
 * Always adds NEW_TASK; launch takes it off again for an activity context.
 */
fun Intent.prepare(): Intent = IntentLauncher.prepare(this)

/**
 * condition is called once, when this runs.
 */
fun Intent.addFlagIf(flag: Int, condition: () -> Boolean): Intent = if (condition()) addFlags(flag) else this

fun Intent.launch(context: Context) = IntentLauncher.start(this, context)

/**
 * Only an activity has transitions; other contexts ignore the call.
 */
fun Context.overridePendingTransition(enterAnim: Int, exitAnim: Int) {
    (this as? Activity)?.overridePendingTransition(enterAnim, exitAnim)
}
