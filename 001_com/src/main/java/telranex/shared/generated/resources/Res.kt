/*
 * Anchors the resources: nested objects carry the per-kind extension properties, and two functions
 * resolve paths against the shared directory.
 */
package telranex.shared.generated.resources

import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.getResourceUri
import org.jetbrains.compose.resources.readResourceBytes

@OptIn(InternalResourceApi::class)
internal object Res {
  public object drawable

  public object string

  public object array

  public object plurals

  public object font

  /**
   * The path is relative, for example "drawable/compose-multiplatform.xml".
   */
  public suspend fun readBytes(path: String): ByteArray =
      readResourceBytes("composeResources/telranex.shared.generated.resources/$path")

  public fun getUri(path: String): String =
      getResourceUri("composeResources/telranex.shared.generated.resources/$path")
}
