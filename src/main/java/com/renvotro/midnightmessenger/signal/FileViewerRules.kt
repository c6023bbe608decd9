package com.renvotro.midnightmessenger.signal

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * How a file is viewed and handed to another app. MIME drives the preview and the
 * in-app typography; everything not understood falls to the system viewer with no
 * formatting magic.
 */
object FileViewerRules {

  /** In-app preview kinds — these gate in-app rendering only; the system viewer picks
   *  the app for the rest. */
  enum class Preview { PDF, IMAGE, TEXT, NONE }

  const val AUTHORITY_SUFFIX = ".file-view"
  const val CACHE_DIR = "file-view"
  const val MAX_TEXT_PREVIEW_BYTES = 256 * 1024
  const val MAX_PDF_PAGES = 200

  private val PREVIEW_IMAGES = setOf(
    "image/jpeg", "image/png", "image/webp", "image/gif",
  )

  // MIME types that are active content (run code, ship a browser, or install software),
  // always treated as risky.
  private val RISKY_TYPES = setOf(
    "application/vnd.android.package-archive",      // .apk
    "application/x-msdownload", "application/x-msdos-program",
    "application/x-executable", "application/x-elf", "application/x-mach-binary",
    "application/x-sh", "application/x-shellscript", "application/x-bat",
    "application/javascript", "text/javascript", "application/x-python-code", "text/x-python",
    "application/java-archive",                     // .jar
    "application/x-apple-diskimage", "application/x-ms-installer", "application/x-msi",
    "text/html", "application/xhtml+xml", "image/svg+xml", // renderers / script carriers
    "application/x-ms-shortcut", "application/hta",
    "application/vnd.microsoft.portable-executable",
  )

  // Extensions that denote an executable regardless of what the sender labelled the file.
  private val RISKY_EXTENSIONS = setOf(
    "apk", "aab", "xapk", "exe", "msi", "bat", "cmd", "com", "scr", "ps1", "vbs", "js",
    "jar", "sh", "app", "dmg", "pkg", "html", "htm", "svg", "hta", "lnk", "dll", "so",
    "py", "deb", "rpm", "ipa",
  )

  // Document/data types that are safe to put in front of a handler (an inert file rather
  // than code). Extends the documents/archives surface beyond what the in-app viewer
  // previews; combined with `RISKY_TYPES`/`RISKY_EXTENSIONS`/`preview` in [isRisky].
  private val KNOWN_SAFE_TYPES = setOf(
    "application/zip", "application/rtf",
    "application/msword", "application/vnd.ms-excel", "application/vnd.ms-powerpoint",
    "application/vnd.openxmlformats-officedocument.wordprocessingml.document", // .docx
    "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",       // .xlsx
    "application/vnd.openxmlformats-officedocument.presentationml.presentation", // .pptx
    "application/vnd.oasis.opendocument.text", "application/vnd.oasis.opendocument.spreadsheet",
    "application/epub+zip",
    "text/calendar", "text/vcard", "text/x-vcard",
  )

  // A short type label for the file card, curated for the common office / archive /
  // contact types; [typeLabel] derives one for the rest.
  private val LABELS = mapOf(
    "application/pdf" to "PDF",
    "text/plain" to "TXT", "text/csv" to "CSV", "text/markdown" to "MD",
    "application/zip" to "ZIP",
    "application/msword" to "DOC", "application/rtf" to "RTF",
    "application/vnd.openxmlformats-officedocument.wordprocessingml.document" to "DOCX",
    "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet" to "XLSX",
    "application/vnd.openxmlformats-officedocument.presentationml.presentation" to "PPTX",
    "application/vnd.ms-excel" to "XLS", "application/vnd.ms-powerpoint" to "PPT",
    "application/epub+zip" to "EPUB",
    "application/vnd.android.package-archive" to "APK",
    "image/jpeg" to "JPEG",
    "text/vcard" to "VCF", "text/x-vcard" to "VCF",
  )

  // MIME → file extension, curated for document-grade types, with the media viewer's
  // table as a fallback for images and videos.
  private val EXTENSIONS = mapOf(
    "application/pdf" to "pdf",
    "text/plain" to "txt",
    "text/csv" to "csv",
    "text/markdown" to "md",
    "application/zip" to "zip",
    "application/msword" to "doc",
    "application/rtf" to "rtf",
    "application/vnd.openxmlformats-officedocument.wordprocessingml.document" to "docx",
    "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet" to "xlsx",
    "application/vnd.openxmlformats-officedocument.presentationml.presentation" to "pptx",
    "application/vnd.ms-excel" to "xls",
    "application/vnd.ms-powerpoint" to "ppt",
    "application/epub+zip" to "epub",
    "text/vcard" to "vcf", "text/x-vcard" to "vcf",
    "text/calendar" to "ics",
    "audio/mp4" to "m4a",
  )

  /**
   * Parameters and case are dropped first, so "Text/Plain; charset=utf-8" previews as TEXT. Image
   * types outside PREVIEW_IMAGES get NONE.
   */
  fun preview(mime: String): Preview = when (mime.lowercase().substringBefore(';').trim()) {
    "application/pdf" -> Preview.PDF
    in PREVIEW_IMAGES -> Preview.IMAGE
    "text/plain", "text/csv", "text/markdown" -> Preview.TEXT
    else -> Preview.NONE
  }

  /**
   * True when a file with [mime] (and optional [name]) should not go to the system handler
   * without a warning. Policy: **off the list → risky, except known-safe**.
   * A recognized document/archive type rather than code opens without a warning;
   * anything not on the safe list warns before handoff.
   */
  fun isRisky(mime: String, name: String? = null): Boolean {
    // Order matters: the extension check runs first, so "setup.pdf.exe" labelled application/pdf
    // is still risky, and image/svg+xml is caught by RISKY_TYPES before the image/ exemption
    // below.
    val type = mime.lowercase().substringBefore(';').trim()
    // A name with no dot gives an empty extension, which matches nothing in RISKY_EXTENSIONS.
    val ext = name?.substringAfterLast('.', "")?.lowercase().orEmpty()
    // A recognizably-executable extension is risky no matter what the sender labelled it.
    if (ext in RISKY_EXTENSIONS) return true
    // No usable type, or an explicitly executable one.
    if (type.isEmpty() || type == "application/octet-stream" || type in RISKY_TYPES) return true
    // Inert documents the in-app viewer previews (PDF/image/text) are not risky.
    if (preview(type) != Preview.NONE) return false
    // Any remaining type not on the safe list (or audio/video/image) warns.
    return type !in KNOWN_SAFE_TYPES &&
      !type.startsWith("audio/") && !type.startsWith("video/") && !type.startsWith("image/")
  }

  /** The card's type word — curated label, else a short tail of the MIME subtype (never the
   *  whole string, which would blow up the card), else null. Derived from MIME metadata
   *  only; a label claims nothing about the content. */
  fun typeLabel(mime: String): String? {
    val type = mime.lowercase().substringBefore(';').trim()
    LABELS[type]?.let { return it }
    // Tail of the subtype, tightened so an overlong one (e.g., a 40-char vendor type)
    // yields null, i.e., a plainer card, rather than a clipped one.
    val tail = type.substringAfter('/', "").substringAfterLast('.')
        .substringAfterLast('+').substringAfterLast('-')
    // For example, application/ld+json gives "JSON" and audio/ogg gives "OGG".
    // application/x-7z-compressed leaves "compressed", ten letters, so the result is null.
    return tail.takeIf { it.length in 2..5 && it.all { c -> c in 'a'..'z' || c in '0'..'9' } }
      ?.uppercase()
  }

  fun extension(mime: String): String {
    val type = mime.lowercase().substringBefore(';').trim()
    // The media table's answer is used only for image/ and video/ types; any other unknown type,
    // audio included except m4a, becomes "bin".
    return EXTENSIONS[type]
      ?: MediaViewerRules.extension(type)
        .takeIf { type.startsWith("image/") || type.startsWith("video/") }
      ?: "bin"
  }

  /** The cache file name for an opened attachment. The id becomes a path component, so
   *  only 22-char base64url ids are allowed; anything else yields null = open refused.
   *  A deterministic id + extension makes re-opening a cache hit and keeps the name's
   *  extension in line with [mime]. */
  fun tempName(attachmentId: String, mime: String): String? =
    if (attachmentId.matches(Regex("^[A-Za-z0-9_-]{22}$"))) "$attachmentId.${extension(mime)}" else null

  /**
   * A file name for saving: the caption's first line, sanitized and capped, or a
   * timestamp. The MIME's extension is appended unless the name already ends with it,
   * or the MIME only yields "bin" and the name carries its own extension.
   */
  fun saveName(caption: String?, mime: String, at: Long): String {
    val ext = extension(mime)
    // Only the first line is used. Path separators, reserved characters and control characters
    // become '_'. The result is cut to 60 characters and stripped of dots and spaces at both ends.
    // An empty result falls back to a minute-precision timestamp in the default time zone, with
    // Locale.ROOT keeping its digits ASCII.
    val base = caption?.lineSequence()?.firstOrNull()?.trim()
      ?.replace(Regex("[\\\\/:*?\"<>|\\p{Cntrl}]"), "_")
      ?.take(60)?.trim('.', ' ')?.takeIf { it.isNotEmpty() }
      ?: "CarrierMSG-" +
        SimpleDateFormat("yyyyMMdd-HHmm", Locale.ROOT)
          .format(Date(at))
    // A trailing dot plus 1–10 letters or digits counts as the name's own extension. For example,
    // "notes.xyz" saved as octet-stream stays "notes.xyz", while "Report" as PDF becomes
    // "Report.pdf".
    val named = Regex("[.][A-Za-z0-9]{1,10}$").containsMatchIn(base)
    // The comparison ignores case, so "Scan.PDF" is not turned into "Scan.PDF.pdf".
    return if (base.lowercase().endsWith(".$ext") || (ext == "bin" && named)) base
    else "$base.$ext"
  }

  /** Bytes → displayable text: UTF-8, length-capped, control characters stripped (no
   *  terminal-style escape tricks survive into the glass). */
  fun previewText(bytes: ByteArray): String {
    // The cap counts bytes (262,144), so a cut inside a multi-byte character decodes to a
    // replacement character rather than failing.
    val capped = if (bytes.size > MAX_TEXT_PREVIEW_BYTES) bytes.copyOf(MAX_TEXT_PREVIEW_BYTES) else bytes
    return buildString {
      // Newline and tab survive; every other control character, including '\r' and escape, is
      // dropped, so CRLF text shows as LF.
      for (c in String(capped, Charsets.UTF_8)) if (c == '\n' || c == '\t' || !c.isISOControl()) append(c)
    }
  }

  /** Deletes the files in [dir]. Returns the count removed. */
  fun purge(dir: File): Int {
    // A missing path or a plain file removes nothing.
    if (!dir.isDirectory) return 0
    // Subdirectories are left alone and only successful deletes are counted; an unreadable listing
    // counts as empty.
    return dir.listFiles().orEmpty().count { it.isFile && it.delete() }
  }

  /** Handoff to another app is refused for disappearing messages. */
  fun canHandOff(disappearing: Boolean): Boolean = !disappearing
}
