// Stand-in for androidx.activity.result.ActivityResultLauncher: starts the request it was registered for.
package androidx.activity.result

fun interface ActivityResultLauncher<I> {
    fun launch(input: I)
}
