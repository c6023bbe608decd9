package com.renvotro.midnightmessenger.signal
