package unnamed

/** The views' ids, the same values as R.id. */
typealias ViewIds = it.fenvivo.tep.R.id
