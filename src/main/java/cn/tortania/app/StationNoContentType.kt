package cn.tortania.app

// Default content type: items have none.
internal object StationNoContentType : (Station) -> Any? { override fun invoke(s: Station): Any? = null }
