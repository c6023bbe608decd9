package com.renvotro.midnightmessenger.cherami

import com.renvotro.midnightmessenger.personalai.personalAiKeystoreKey
import javax.crypto.SecretKey

/** CherAmi uses the personal assistant's keystore key. */
internal val cherAmiKey: () -> SecretKey = ::personalAiKeystoreKey
