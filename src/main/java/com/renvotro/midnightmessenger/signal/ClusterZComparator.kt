package com.renvotro.midnightmessenger.signal

/** Orders clusters by ascending z. */
class ClusterZComparator<T> : Comparator<GlobeCluster> {
    /**
     * Equal z gives 0, so a stable sort keeps those clusters in their input order.
     */
    override fun compare(a: GlobeCluster, b: GlobeCluster): Int = a.z.compareTo(b.z)
}
