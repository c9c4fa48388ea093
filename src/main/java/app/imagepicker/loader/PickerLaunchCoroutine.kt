/*
 * Runs one of three actions chosen by mode: mode 0 calls D_2.e with true on the held owner, mode 1
 * hands the input to the module's camera launcher, and other modes hand it to the image library
 * launcher. The casts in run hold only when holder and input match the mode set by the constructor
 * used.
 */
package app.imagepicker.loader

import T0.D_2
import T0.Q_2
import T0.Y_2
import expo.modules.imagepicker.ImagePickerModule
import java.io.Serializable
import nb.a_2
import nb.e_2

class PickerLaunchCoroutine private constructor(
    val mode: Int,
    val holder: Any?,
    val input: Any?,
) {

    constructor(owner: D_2) : this(
        mode = 0,
        holder = owner,
        input = null,
    )

    constructor(module: ImagePickerModule, input: Serializable, mode: Int) : this(
        mode = mode,
        holder = module,
        input = input,
    )

    suspend fun run(): Any? = when (mode) {
        0 -> {
            val owner = holder as D_2
            // On failure, the error is wrapped together with the value reported by the owner.
            val result: Y_2 = runCatching { D_2.e(owner, true) }
                .getOrElse { error ->
                    val provider = owner.f()
                    Q_2(provider.a(), error)
                }
            // Unlike BooleanResultCoroutine, the paired flag here is always true.
            Pair(result, true)
        }
        1 -> {
            val module = holder as ImagePickerModule
            module.cameraLauncher.a(input as a_2)
        }
        else -> {
            val module = holder as ImagePickerModule
            module.imageLibraryLauncher.a(input as e_2)
        }
    }
}
