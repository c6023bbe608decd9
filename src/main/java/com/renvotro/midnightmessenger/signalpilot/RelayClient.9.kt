package com.renvotro.midnightmessenger.signalpilot

import java.net.URLEncoder
import org.json.JSONException
import org.json.JSONObject
import org.signal.libsignal.protocol.IdentityKey

class RelayClient {
  private companion object {
    /**
     * Matches base64url text, with '=' padding allowed, of 16 to 8192 characters.
     */
    private val B64URL = Regex("^[A-Za-z0-9_=-]{16,8192}$")
    /** Known certification kinds; anything outside this set is dropped. */
    private val KNOWN_CERTIFICATIONS = setOf("cell_operator")
  }

  /**
   * Within this class it is assigned only by registerOpen.
   */
  private var authToken: String? = null

  private fun directoryEntry(json: JSONObject): DirectoryEntry {
    try {
      val accountId = AccountId.requireValid(json.getString("accountId"))
      val identityKey = IdentityKey(unb64(json.getString("identityKey")))
      // Any badge other than exactly "founding" or "early" becomes null.
      val badge = json.optString("badge").takeIf { it == "founding" || it == "early" }
      val certifications = json.optJSONArray("certifications")?.let { array ->
        val found = mutableListOf<String>()
        // At most 8 entries are examined. Unknown kinds are skipped and repeats collapse, so
        // ["cell_operator", "cell_operator", "x"] yields ["cell_operator"].
        for (i in 0 until minOf(array.length(), 8)) {
          array.optString(i).takeIf { it in KNOWN_CERTIFICATIONS }?.let(found::add)
        }
        found.distinct()
      }.orEmpty()
      val tier = VerificationTiers.parseStatement(json.optJSONObject("tier"))
      // Only a well-formed display form that matches this account's username (ignoring case)
      // is kept; anything else degrades to nothing, never a wrong claim.
      val displayUsername = json.optString("displayUsername").takeIf { it.isNotEmpty() }
        ?.takeIf { Regex("^[A-Za-z0-9_.]{3,32}$").matches(it) && (json.optString("username").isEmpty()
          || it.equals(json.optString("username"), ignoreCase = true)) }
      val official = OfficialAccounts.parse(json.optJSONObject("official"))
      return DirectoryEntry(accountId, identityKey, badge, certifications, tier, displayUsername, official)
    } catch (e: JSONException) {
      // Every parse failure below collapses into the same 502 malformed_response, so callers
      // handle a single error shape.
      throw RelayException(502, "malformed_response")
    } catch (e: IllegalArgumentException) {
      throw RelayException(502, "malformed_response")
    } catch (e: MalformedWireException) {
      throw RelayException(502, "malformed_response")
    } catch (e: org.signal.libsignal.protocol.InvalidKeyException) {
      throw RelayException(502, "malformed_response")
    }
  }

  /** The relay's official-account statements; empty when the relay has none (404). */
  fun officialAccounts(): List<OfficialAccounts.Statement> = try {
    // The inner try turns parse failures into 502 malformed_response. The outer catch sees both
    // these and the relay's own RelayExceptions, and it swallows only 404. A 502 from a bad body
    // is rethrown, not hidden as an empty list.
    try {
      val array = request("GET", "/v1/official-accounts").optJSONArray("statements")
      (0 until minOf(array?.length() ?: 0, 100)).mapNotNull {
        OfficialAccounts.parse(array?.optJSONObject(it))
      }
    } catch (e: org.json.JSONException) {
      throw RelayException(502, "malformed_response")
    } catch (e: IllegalArgumentException) {
      throw RelayException(502, "malformed_response")
    } catch (e: MalformedWireException) {
      throw RelayException(502, "malformed_response")
    } catch (e: org.signal.libsignal.protocol.InvalidKeyException) {
      throw RelayException(502, "malformed_response")
    }
  } catch (e: RelayException) {
    if (e.status == 404) emptyList() else throw e
  }

  /** Asks the relay for a fresh operator pairing code. */
  fun operatorCode(): OperatorLinkCode = try {
    OperatorStatus.parseCode(request("POST", "/v1/operator/code"))
  } catch (e: org.json.JSONException) {
    throw RelayException(502, "malformed_response")
  } catch (e: IllegalArgumentException) {
    throw RelayException(502, "malformed_response")
  } catch (e: MalformedWireException) {
    throw RelayException(502, "malformed_response")
  } catch (e: org.signal.libsignal.protocol.InvalidKeyException) {
    throw RelayException(502, "malformed_response")
  }

  fun operatorStatus(): OperatorStatus = try {
    OperatorStatus.parse(request("GET", "/v1/operator"))
  } catch (e: org.json.JSONException) {
    throw RelayException(502, "malformed_response")
  } catch (e: IllegalArgumentException) {
    throw RelayException(502, "malformed_response")
  } catch (e: MalformedWireException) {
    throw RelayException(502, "malformed_response")
  } catch (e: org.signal.libsignal.protocol.InvalidKeyException) {
    throw RelayException(502, "malformed_response")
  }

  /** The operator's fee-coverage state as reported by the relay. */
  fun feesCovered(): FeesCovered = try {
    FeesCovered.parse(request("GET", "/v1/operator/fees-covered"))
  } catch (e: org.json.JSONException) {
    throw RelayException(502, "malformed_response")
  } catch (e: IllegalArgumentException) {
    throw RelayException(502, "malformed_response")
  } catch (e: MalformedWireException) {
    throw RelayException(502, "malformed_response")
  } catch (e: org.signal.libsignal.protocol.InvalidKeyException) {
    throw RelayException(502, "malformed_response")
  }

  /**
   * Set (or clear, with null) the Preview DUST address. Only the string's format is checked here.
   */
  fun setKeeperDustAddress(address: String?) {
    // The check runs before any request and outside any try, so a bad address fails locally with
    // IllegalArgumentException.
    require(address == null || FeesCovered.DUST_ADDRESS.matches(address)) { "not a Preview DUST address" }
    request(
      "PUT", "/v1/operator/dust-address",
      // A null address is sent as an explicit JSON null.
      JSONObject().put("address", if (address == null) JSONObject.NULL else address),
    )
  }

  /**
   * Pair a cell using the code it shows.
   */
  fun operatorPair(cellId: String, secret: String): OperatorPairing {
    // Validated before the call and outside the try, so a bad code is a caller error, not a 502.
    require(OperatorStatus.CELL_ID.matches(cellId) && OperatorStatus.PAIRING_SECRET.matches(secret)) {
      "invalid cell code"
    }
    return try {
      OperatorStatus.parsePairing(
        request("POST", "/v1/operator/pair", JSONObject().put("cell", cellId).put("code", secret)),
        cellId,
      )
    } catch (e: org.json.JSONException) {
      throw RelayException(502, "malformed_response")
    } catch (e: IllegalArgumentException) {
      throw RelayException(502, "malformed_response")
    } catch (e: MalformedWireException) {
      throw RelayException(502, "malformed_response")
    } catch (e: org.signal.libsignal.protocol.InvalidKeyException) {
      throw RelayException(502, "malformed_response")
    }
  }

  /**
   * The desktop cell download manifest, or null when the relay has none (404).
   */
  fun desktopCellManifest(): DesktopCellManifest? = try {
    DesktopCellManifest.parse(request("GET", "/download/latest.json", null, false, 10_000))
  } catch (e: RelayException) {
    // Only 404 maps to null. Every other RelayException propagates.
    if (e.status == 404) null else throw e
  }

  /** Unlink one of the operator's cells. */
  fun unlinkOperatorCell(cellId: String) {
    // The id is checked against CELL_ID before it is placed into the request path.
    require(OperatorStatus.CELL_ID.matches(cellId)) { "invalid cell id" }
    request("DELETE", "/v1/operator/cells/$cellId")
  }

  /**
   * Register the owner identity with the relay. A response that names a different tag is
   * treated as malformed rather than trusted.
   */
  fun ownerRegister(
    ownerPub: String,
    ownerTag: String,
    issuedAt: Long,
    sig: String,
    replace: Boolean = false,
  ): String {
    // These checks sit outside the try, so bad arguments reach the caller as
    // IllegalArgumentException and are never reported as a relay fault.
    require(
      CellOwners.OWNER_PUB.matches(ownerPub) && CellOwners.OWNER_TAG.matches(ownerTag) &&
        B64URL.matches(sig),
    ) { "invalid owner identity" }
    val body = JSONObject()
      .put("ownerPub", ownerPub)
      .put("ownerTag", ownerTag)
      .put("issuedAt", issuedAt)
      .put("sig", sig)
    // "replace" is sent only when true; otherwise the field is left out.
    if (replace) body.put("replace", true)
    return try {
      val answered = request("POST", "/v1/owner/identity", body).getString("ownerTag")
      // This require is inside the try, so a reply naming a different tag becomes 502
      // malformed_response rather than an IllegalArgumentException.
      require(answered == ownerTag)
      answered
    } catch (e: org.json.JSONException) {
      throw RelayException(502, "malformed_response")
    } catch (e: IllegalArgumentException) {
      throw RelayException(502, "malformed_response")
    } catch (e: MalformedWireException) {
      throw RelayException(502, "malformed_response")
    } catch (e: org.signal.libsignal.protocol.InvalidKeyException) {
      throw RelayException(502, "malformed_response")
    }
  }

  /** Asks the relay for an owner setup code. */
  fun ownerSetupCode(): OwnerSetupCode =
    try { CellOwners.parseSetupCode(request("POST", "/v1/owner/setup-code", JSONObject())) }
    catch (e: org.json.JSONException) { throw RelayException(502, "malformed_response") }
    catch (e: IllegalArgumentException) { throw RelayException(502, "malformed_response") }
    catch (e: MalformedWireException) { throw RelayException(502, "malformed_response") }
    catch (e: org.signal.libsignal.protocol.InvalidKeyException) { throw RelayException(502, "malformed_response") }

  /** Cells linked to this owner account. */
  fun ownerCells(): OwnerCells =
    try { CellOwners.parseCells(request("GET", "/v1/owner/cells")) }
    catch (e: org.json.JSONException) { throw RelayException(502, "malformed_response") }
    catch (e: IllegalArgumentException) { throw RelayException(502, "malformed_response") }
    catch (e: MalformedWireException) { throw RelayException(502, "malformed_response") }
    catch (e: org.signal.libsignal.protocol.InvalidKeyException) { throw RelayException(502, "malformed_response") }

  /** Attest a cell with the owner's signature; a reply without "attested" is malformed. */
  fun ownerAttest(cellId: String, issuedAt: Long, ownerSig: String) {
    // Argument checks stay outside the try so they surface as IllegalArgumentException, not as a
    // relay error.
    require(CellOwners.CELL_ID.matches(cellId) && B64URL.matches(ownerSig)) { "invalid attestation" }
    val body = JSONObject().put("issuedAt", issuedAt).put("ownerSig", ownerSig)
    try {
      val reply = request("POST", "/v1/owner/cells/$cellId/attest", body)
      // A missing or false "attested" fails the require, which is mapped to 502 below.
      require(reply.optBoolean("attested"))
    }
      catch (e: org.json.JSONException) { throw RelayException(502, "malformed_response") }
      catch (e: IllegalArgumentException) { throw RelayException(502, "malformed_response") }
      catch (e: MalformedWireException) { throw RelayException(502, "malformed_response") }
      catch (e: org.signal.libsignal.protocol.InvalidKeyException) { throw RelayException(502, "malformed_response") }
  }

  /** Set the owner's offline-alert flag; returns the value the relay reports back. */
  fun ownerAlerts(offline: Boolean): Boolean = try {
    // getBoolean throws when "offline" is absent or not a boolean, and that becomes 502
    // malformed_response.
    request("PUT", "/v1/owner/alerts", JSONObject().put("offline", offline)).getBoolean("offline")
  } catch (e: org.json.JSONException) { throw RelayException(502, "malformed_response") }
    catch (e: IllegalArgumentException) { throw RelayException(502, "malformed_response") }
    catch (e: MalformedWireException) { throw RelayException(502, "malformed_response") }
    catch (e: org.signal.libsignal.protocol.InvalidKeyException) { throw RelayException(502, "malformed_response") }

  /** Mint an owner view token; a token of the wrong shape is treated as malformed. */
  fun ownerViewToken(): String =
    try {
      val token = request("POST", "/v1/owner/view-token", JSONObject()).getString("token")
      // The token must be exactly 43 base64url characters with no padding, which is the unpadded
      // length for 32 bytes (32 × 4 / 3 rounded up = 43). Anything else is reported as malformed.
      require(Regex("^[A-Za-z0-9_-]{43}$").matches(token))
      token
    } catch (e: org.json.JSONException) { throw RelayException(502, "malformed_response") }
      catch (e: IllegalArgumentException) { throw RelayException(502, "malformed_response") }
      catch (e: MalformedWireException) { throw RelayException(502, "malformed_response") }
      catch (e: org.signal.libsignal.protocol.InvalidKeyException) { throw RelayException(502, "malformed_response") }

  /** Drop the owner view token. */
  fun deleteOwnerViewToken() { request("DELETE", "/v1/owner/view-token") }

  /** Whether a username is still free; Unknown when the relay gave no usable answer. */
  fun usernameAvailability(name: String): SignInApi.Availability = try {
    SignInApi.parseAvailability(request(
      "GET", "/v1/usernames/${URLEncoder.encode(name, "UTF-8")}/available",
      null, false, 8_000))
  } catch (e: RelayException) {
    // A 400 invalid_username is a definite answer; any other failure is unknown.
    if (e.status == 400 && e.code == "invalid_username") SignInApi.Availability.Invalid
    else SignInApi.Availability.Unknown
  }

  /** The signup proof-of-work challenge — null when the relay offers none (404) or
   *  requires an invite. */
  fun signupChallenge(): SignInApi.PowChallenge? = try {
    // The RelayException clause only sees errors thrown by request. The 502s raised by the later
    // sibling clauses escape this method unchanged.
    SignInApi.parseChallenge(request("POST", "/v1/signup/challenge", JSONObject(), false))
  } catch (e: RelayException) {
    // Closed registration (invite_required) also yields null.
    if (e.status == 404 || (e.status == 403 && e.code == "invite_required")) null else throw e
  } catch (e: org.json.JSONException) {
    throw RelayException(502, "malformed_response")
  } catch (e: IllegalArgumentException) {
    throw RelayException(502, "malformed_response")
  } catch (e: org.signal.libsignal.protocol.InvalidKeyException) {
    throw RelayException(502, "malformed_response")
  } catch (e: MalformedWireException) {
    throw RelayException(502, "malformed_response")
  }

  /** Register with a solved proof-of-work instead of an invite; keeps the returned
   *  session token. */
  fun registerOpen(store: ProtectedSignalStore, username: String, challenge: String, nonce: String): SignInApi.SignedUp {
    val body = registrationBody(store).put("username", username)
      .put("pow", JSONObject().put("challenge", challenge).put("nonce", nonce))
    val signedUp = try {
      SignInApi.parseSignedUp(request("POST", "/v1/accounts", body, false), username)
    } catch (e: org.json.JSONException) {
      throw RelayException(502, "malformed_response")
    } catch (e: IllegalArgumentException) {
      throw RelayException(502, "malformed_response")
    } catch (e: MalformedWireException) {
      throw RelayException(502, "malformed_response")
    } catch (e: org.signal.libsignal.protocol.InvalidKeyException) {
      throw RelayException(502, "malformed_response")
    }
    // The session token is stored only after the reply parses, so a failed signup leaves authToken
    // as it was.
    authToken = signedUp.token
    return signedUp
  }

  /**
   * Send the relay this account's username in display case.
   */
  fun setUsernameCase(displayUsername: String) {
    request("PUT", "/v1/username", JSONObject().put("username", displayUsername))
  }

  /** Ask the relay to mail this account a sign-in code. */
  fun authEmailStart(username: String, email: String) {
    request("POST", "/v1/auth/email/start", JSONObject().put("username", username).put("email", email), false)
  }

  /** Exchange the emailed code for a sign-in ticket. */
  fun authEmail(username: String, code: String): SignInApi.SignInTicket = try {
    SignInApi.parseTicket(request("POST", "/v1/auth/email",
      JSONObject().put("username", username).put("code", code), false))
  } catch (e: org.json.JSONException) {
    throw RelayException(502, "malformed_response")
  } catch (e: IllegalArgumentException) {
    throw RelayException(502, "malformed_response")
  } catch (e: MalformedWireException) {
    throw RelayException(502, "malformed_response")
  } catch (e: org.signal.libsignal.protocol.InvalidKeyException) {
    throw RelayException(502, "malformed_response")
  }

}
