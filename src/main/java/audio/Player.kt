package audio

/**
 * The player a WidgetUtils subclass hands out through getPlayer.
 */
interface Player
