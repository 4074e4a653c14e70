/*
 * Declares the commonMain drawables of Res and registers them by name for allDrawableResources.
 */
@file:OptIn(InternalResourceApi::class)

package telranex.shared.generated.resources

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.ResourceContentHash
import org.jetbrains.compose.resources.ResourceItem

/**
 * Same prefix that Res.readBytes and Res.getUri prepend, so item paths resolve under one root.
 */
private const val MD: String = "composeResources/telranex.shared.generated.resources/"

@InternalResourceApi
internal fun _collectCommonMainDrawable0Resources(map: MutableMap<String, DrawableResource>) {
  map.put("compose_multiplatform", Res.drawable.compose_multiplatform)
}

@delegate:ResourceContentHash(1690030098)
internal val Res.drawable.compose_multiplatform: DrawableResource by lazy {
      // Identified as "drawable:compose_multiplatform", with a single item that has no qualifiers.
      DrawableResource(
      "drawable:compose_multiplatform",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/compose-multiplatform.xml", -1, -1),
    )
)
}
