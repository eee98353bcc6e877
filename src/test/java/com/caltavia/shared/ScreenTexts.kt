/*
 * Reads and clicks an activity's Compose UI for tests by walking the unmerged semantics tree of
 * the first Compose root found in its window's views. screenTexts gives each node's content
 * descriptions before its texts. clickText invokes the OnClick action of the first clickable node
 * whose subtree holds the text exactly.
 */
package com.caltavia.shared

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull

/** The texts and content descriptions that the activity's Compose content shows, in tree order. */
fun screenTexts(activity: Activity): List<String> = semanticsNodes(activity).flatMap { node ->
    node.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty() +
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text }
}

/** Clicks the clickable element that holds [text]. */
fun clickText(activity: Activity, text: String) {
    // In the unmerged tree a button's label sits on a child node, so each clickable node's whole
    // subtree is searched; first throws when nothing matches.
    val node = semanticsNodes(activity).first { node ->
        node.config.getOrNull(SemanticsActions.OnClick) != null &&
            semanticsTree(node).any { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == text } }
    }
    node.config[SemanticsActions.OnClick].action!!.invoke()
}

private fun semanticsNodes(activity: Activity): List<SemanticsNode> =
    findComposeRoot(activity.window.decorView)?.let { semanticsTree(it.semanticsOwner.unmergedRootSemanticsNode) }.orEmpty()

private fun semanticsTree(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap(::semanticsTree)

private fun findComposeRoot(view: View): ViewRootForTest? {
    if (view is ViewRootForTest) return view
    if (view is ViewGroup) for (i in 0 until view.childCount) findComposeRoot(view.getChildAt(i))?.let { return it }
    return null
}
