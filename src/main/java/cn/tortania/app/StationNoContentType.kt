package cn.tortania.app

// Default content type: items have none.
private object StationNoContentType : (Station) -> Any? { override fun invoke(s: Station): Any? = null }
