/*
 * Holds a link preview that checks its fields on construction and serializes to JSON, leaving out
 * null fields and sending the image as Base64 text.
 */
package com.renvotro.midnightmessenger.signalpilot

import java.util.Base64

import org.json.JSONObject

/** A link preview; all fields optional but one. */
class LinkPreview(
    val url: String,
    val title: String?,
    val description: String?,
    val jpeg: ByteArray?,
) {
    /**
     * Each failed require throws IllegalArgumentException, so no instance exists with these limits
     * broken.
     */
    init {
        require(LinkPreviews.isPreviewUrl(url)) { "not an https url" }
        require(title == null || ProfileDetails.isText(title, 200)) { "bad title" }
        require(description == null || ProfileDetails.isText(description, 300)) {
            "bad description"
        }
        // An empty array fails here rather than counting as no image; up to 30720 bytes is
        // accepted.
        require(jpeg == null || (jpeg.isNotEmpty() && jpeg.size <= 30720)) {
            "preview image too large"
        }
    }

    /**
     * False when only url is set.
     */
    val hasContent: Boolean
        get() = title != null || description != null || jpeg != null

    fun toJson(): JSONObject = JSONObject()
        .put("url", url)
        .putOpt("title", title)
        .putOpt("description", description)
        .putOpt("jpeg", jpeg?.let { Base64.getEncoder().encodeToString(it) })
}
