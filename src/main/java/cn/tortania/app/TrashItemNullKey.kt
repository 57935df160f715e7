package cn.tortania.app

/**
 * Returns null for any argument. The Nothing? type admits no other value.
 */
private object TrashItemNullKey : Function1<Any?, Nothing?> {
    override fun invoke(p1: Any?): Nothing? {
        return null
    }
}
