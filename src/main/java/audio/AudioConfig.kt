/*
 * Holds six audio settings, which parseAudioConfig builds from a channel call's arguments.
 */
package audio

data class AudioConfig(
    val isSpeakerphoneOn: Boolean,
    val stayAwake: Boolean,
    val contentType: Int,
    val usageType: Int,
    val audioFocus: Int,
    val audioMode: Int,
)
