/*
 * Turns a page body into blocks one trimmed line at a time. Heading and bullet lines become their
 * own blocks, and other consecutive lines are joined with spaces into one paragraph. Blank lines,
 * headings and bullets each close the open paragraph, and a final flush emits any text left at the
 * end.
 */
package ir.quanevik.app.data

/**
 * Parses the CMS page body (markdown-lite): `##` → heading, `- ` → bullet, blank
 * line → break, anything else → paragraph.
 */
fun parseContent(body: String): List<ContentBlock> {
    val blocks = mutableListOf<ContentBlock>()
    val para = StringBuilder()
    fun flush() {
        val t = para.toString().trim()
        if (t.isNotEmpty()) blocks += ContentBlock.Paragraph(t)
        para.setLength(0)
    }
    for (raw in body.lines()) {
        val line = raw.trim()
        if (line.isEmpty()) { flush(); continue }
        when {
            // Only one "##" is removed, so "###Title" yields the heading "#Title".
            line.startsWith("##") -> { flush(); blocks += ContentBlock.Heading(line.removePrefix("##").trim()) }
            line.startsWith("- ") -> { flush(); blocks += ContentBlock.Bullet(line.removePrefix("- ").trim()) }
            else -> {
                if (para.isNotEmpty()) para.append(' ')
                para.append(line)
            }
        }
    }
    flush()
    return blocks
}
