package cn.tortania.app

/** Text that ScreenTextService read from the current screen, one text node a line. */
object ScreenImportText {
    /**
     * Blank node lines are dropped and the text is capped at 50000 characters before it is parsed
     * like recognized screenshot text.
     */
    fun parse(text: String): List<Draft> = ImportParser.screenshot(
        text.take(50000).lineSequence().map(String::trim).filter(String::isNotBlank).joinToString("\n"),
    )
}
