/*
 * Checks the pure helpers without an Android runtime. ImportParser turns notice and screenshot
 * text into drafts and station links into stations, CarrierProfiles names carriers from text,
 * tracking numbers and masked numbers, and ShippingInfo reads send details. pickupSoon,
 * storageReference and UsageLimits are tested with fixed times and counts.
 */
package cn.tortania.app

import java.time.LocalDate
import java.time.ZoneId
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class ParserTest {
    @Test
    fun parsesPickupNoticesLineByLine() {
        // Each line is a separate notice, so two lines give two drafts; the second one is a locker
        // notice, which sets locker.
        val drafts = ImportParser.parse(
            "【菜鸟驿站】您的中通包裹已到达幸福里驿站，请凭取件码 3-2-1008 及时取件。\n" +
                "您的快递已放置在丰巢快递柜，请凭取件码 882211 取件",
        )
        assertEquals(2, drafts.size)
        assertEquals("3-2-1008", drafts[0].code)
        assertEquals("中通", drafts[0].carrier)
        assertEquals("幸福里驿站", drafts[0].location)
        assertEquals("code", drafts[0].mode)
        assertEquals("882211", drafts[1].code)
        assertTrue(drafts[1].locker)
        assertEquals("code", drafts[1].mode)
    }

    @Test
    fun parsesSendNoticeAsOneDraft() {
        // The labelled lines of one send notice merge into a single draft instead of one draft per
        // line, and the door-pickup wording sets the method to home.
        val draft = ImportParser.parse("寄件码：8833\n快递员将上门取件\n上门时间：明天14:00-16:00\n商品名称：蓝牙耳机").single()
        assertEquals("send", draft.mode)
        assertEquals("8833", draft.code)
        assertEquals("home", draft.sendMethod)
        assertEquals("明天14:00-16:00", draft.pickupWindow)
        assertEquals("蓝牙耳机", draft.productName)
    }

    @Test
    fun screenshotSplitsPackagesAndKeepsTracking() {
        // The header line gives no draft; each carrier and tracking line starts a package and the
        // next code line joins it, so codes, tracking numbers and carriers stay paired in order.
        val drafts = ImportParser.screenshot("取件清单\n顺丰 SF1234567890\n取件码 5-1-2233\n圆通 YT9876543210\n取件码 6-2-4455")
        assertEquals(listOf("5-1-2233", "6-2-4455"), drafts.map { it.code })
        assertEquals(listOf("SF1234567890", "YT9876543210"), drafts.map { it.trackingNumber })
        assertEquals(listOf("顺丰", "圆通"), drafts.map { it.carrier })
    }

    @Test
    fun stationLinksOfTheThreePlatforms() {
        // With an empty name, the name is built from the station code.
        val cainiao = ImportParser.station(
            "https://page.cainiao.com/xiniao-web/xn-h5-earningsTab/#/combined-pickup-code-relink?stationCode=CN_01&x=1", "",
        )
        assertEquals("CN_01", cainiao.id)
        assertEquals("驿站 CN_01", cainiao.name)
        assertFalse(cainiao.isPinduoduo)
        val taobao = ImportParser.station(
            "https://pages-fast.m.taobao.com/wow/z/uniapp/1100731/last-mile-fe/m-end-pickup-platform/package-search?stationCode=TB9", " 楼下 ",
        )
        assertEquals("TB9", taobao.id)
        // The given name is trimmed of its surrounding spaces.
        assertEquals("楼下", taobao.name)
        val pdd = ImportParser.station("https://mdkd.pinduoduo.com/weixin/package?station_code=P7&other=1", "")
        // For this platform the id gets a prefix, and the url is rebuilt with only the station
        // code parameter, so other=1 is dropped.
        assertEquals("pdd:P7", pdd.id)
        assertEquals("https://mdkd.pinduoduo.com/weixin/package?station_code=P7", pdd.url)
        assertTrue(pdd.isPinduoduo)
    }

    @Test
    fun stationLinksRejected() {
        // Rejected in turn: plain http, an explicit port, a different host, a repeated station
        // parameter and a code that contains a space.
        listOf(
            "http://mdkd.pinduoduo.com/weixin/package?station_code=P7",
            "https://mdkd.pinduoduo.com:8443/weixin/package?station_code=P7",
            "https://example.com/weixin/package?station_code=P7",
            "https://mdkd.pinduoduo.com/weixin/package?station_code=P7&station_code=P8",
            "https://mdkd.pinduoduo.com/weixin/package?station_code=bad%20id",
        ).forEach { link -> assertThrows(link, IllegalArgumentException::class.java) { ImportParser.station(link, "") } }
    }

    @Test
    fun carrierNamesTrackingAndMaskedNumbers() {
        assertEquals("EMS", CarrierProfiles.named("中国邮政EMS 已签收")?.code)
        assertEquals("UPS", CarrierProfiles.named("via UPS today")?.code)
        // A Latin carrier code inside a longer word does not count as a match.
        assertNull(CarrierProfiles.named("GROUPS"))
        // Spaces inside the tracking number are ignored.
        assertEquals("SF", CarrierProfiles.fromTracking("SF 1234 5678 90")?.code)
        // S10: serial 47312482 has check digit 9.
        assertEquals("POST_INT", CarrierProfiles.fromTracking("RR473124829CN")?.code)
        assertEquals("EMS", CarrierProfiles.fromTracking("EE473124829CN")?.code)
        // The same S10 number with a wrong check digit gives no carrier.
        assertNull(CarrierProfiles.fromTracking("RR473124828CN"))
        // Lower case is accepted, and the country comes back in upper case.
        assertEquals("CN", CarrierProfiles.s10Country("rr473124829cn"))
        // The first masked form still names a carrier from its prefix; the second gives none.
        assertEquals("SF", CarrierProfiles.fromMasked("SF1234O5")?.code)
        assertNull(CarrierProfiles.fromMasked("SF12OOO"))
    }

    @Test
    fun shippingInfoMethodWindowAndProduct() {
        val labelled = ShippingInfo.parse("寄件方式：快递柜寄件\n预约时间：后天 9:00-11:00\n商品信息：儿童 绘本")
        // Labelled lines give the method, the window with the space before the time removed, and
        // the product text as written.
        assertEquals(ShippingInfo("locker", "后天9:00-11:00", "儿童 绘本"), labelled)
        assertEquals("store", ShippingInfo.parse("请到店寄出，驿站寄件更方便").method)
        // Two methods match, so none is chosen.
        assertEquals("", ShippingInfo.parse("支持上门取件，也可驿站寄件").method)
        // A label whose value holds no time is passed over, and the range on the next line is used
        // with the spaces around the dash removed.
        assertEquals("12月3日14:00-15:30", ShippingInfo.parse("取件时间：尽快\n12月3日 14:00 - 15:30").window)
    }

    @Test
    fun pickupWindowAndStorageTimes() {
        val zone = ZoneId.of("Asia/Shanghai")
        val created = LocalDate.of(2026, 3, 1).atTime(9, 0).atZone(zone).toInstant().toEpochMilli()
        fun at(day: Int, hour: Int, minute: Int = 0) =
            LocalDate.of(2026, 3, day).atTime(hour, minute).atZone(zone).toInstant().toEpochMilli()
        // Created on 1 March at 09:00, so tomorrow means 2 March: the 14:00-16:00 window counts as
        // soon from 11:00, three hours before it starts, and not at 10:59 or at 16:00, where it
        // ends.
        assertTrue(pickupSoon("明天14:00-16:00", created, at(2, 11), zone))
        assertFalse(pickupSoon("明天14:00-16:00", created, at(2, 10, 59), zone))
        assertFalse(pickupSoon("明天14:00-16:00", created, at(2, 16), zone))
        // A window that ends before it starts runs past midnight.
        assertTrue(pickupSoon("今天23:00-01:00", created, at(2, 0, 30), zone))
        // 2-30 is not a valid date, and text without a time range also gives false.
        assertFalse(pickupSoon("2-30 10:00-11:00", created, at(1, 10), zone))
        assertFalse(pickupSoon("尽快", created, at(1, 10), zone))

        // Moving the first argument from 0 to 1 turns an elapsed reference into one with an hour
        // left, so a sliver of remaining time is rounded up to a whole hour.
        assertEquals(StorageReference("免费存放参考时间已过", TimeEmphasis.ELAPSED), storageReference(0, 24, 24 * 3_600_000L))
        assertEquals(StorageReference("免费存放参考 · 剩余 1 小时", TimeEmphasis.SOON), storageReference(1, 24, 24 * 3_600_000L))
        assertEquals(StorageReference("免费存放参考 · 剩余 4 小时", TimeEmphasis.NORMAL), storageReference(0, 4, 1))
    }

    @Test
    fun usageLimitsWhileNotActivated() {
        // Before activation, 4 pending plus 2 new exceeds 5 and the message reports the one place
        // left; 4 plus 1 fits, and after activation 5 plus 9 passes.
        val parcels = assertThrows(UsageLimitReached::class.java) { UsageLimits.parcels(false, 4, 2) }
        assertTrue(parcels.message!!.contains("当前还可添加 1 件"))
        UsageLimits.parcels(false, 4, 1)
        UsageLimits.parcels(true, 5, 9)
        // With one station and no activation, a new station is refused unless the last flag is
        // true; activation lifts the limit.
        assertThrows(UsageLimitReached::class.java) { UsageLimits.station(false, 1, false) }
        UsageLimits.station(false, 1, true)
        UsageLimits.station(true, 3, false)
    }
}
