/*
 * Checks, with the context from BrowserTestBase, four sets of rules through fixed inputs and
 * expected outputs: how Gateway rewrites and recognises addresses, how CustomButtonCodec encodes
 * and decodes buttons and makes ids, how LayoutStore keeps button order and hidden buttons, and
 * how HistoryStore filters, reorders and caps pages.
 */
package com.dalritor.browser

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class RulesTest : BrowserTestBase() {
    @Test
    fun gatewayRewritesEachAddressShapeOnlyWhileItsFlagIsOn() {
        // Every rewrite expected here shares this host: the name label before the ending, ann,
        // becomes a subdomain of PUBLIC_SUFFIX over https.
        val host = "https://ann" + Gateway.PUBLIC_SUFFIX
        assertEquals("$host/blog?p=1", Gateway.rewrite("http://www.ann.suhs:8080/blog?p=1", true, false))
        // The .root shape needs the second flag and moves under /root; a bare trailing slash is
        // dropped, but it is kept when a query follows.
        assertEquals("$host/root", Gateway.rewrite("https://ann.root/", false, true))
        assertEquals("$host/root/?tab=2", Gateway.rewrite("https://ann.root/?tab=2", false, true))
        assertEquals("$host/root/pages/1", Gateway.rewrite("https://ann.root/pages/1", false, true))
        // Each shape with only the other flag on gives null, not the input unchanged.
        assertNull(Gateway.rewrite("https://ann.suhs", false, true))
        assertNull(Gateway.rewrite("https://ann.root", true, false))
        assertTrue(Gateway.isGatewayAddress("https://ann.root"))
        // A .suhs ending that is only in the path does not make a gateway address.
        assertFalse(Gateway.isGatewayAddress("https://ann.example/x.suhs"))
        assertFalse(Gateway.looksLikeAddress("a.b c"))
        assertTrue(Gateway.looksLikeAddress("localhost"))
        // Input is trimmed, and a scheme other than http or https is left as it is.
        assertEquals("ftp://files.example", Gateway.normalizeInput(" ftp://files.example "))
    }

    @Test
    fun customButtonsRoundTripAndNewIdsSuitTheOrderList() {
        val buttons = listOf(
            CustomButton(CustomButtonCodec.newId(), "Quote \", comma", "url", "a.example/?x=1,2", true),
            CustomButton(CustomButtonCodec.newId(), "Editor", "editor", "", false)
        )
        // The first label holds a quote and a comma and its value holds a comma, so the round trip
        // checks that encoding escapes both.
        assertEquals(buttons, CustomButtonCodec.decode(CustomButtonCodec.encode(buttons)))
        // Malformed or null input gives an empty list rather than an exception.
        assertTrue(CustomButtonCodec.decode("{broken").isEmpty())
        assertTrue(CustomButtonCodec.decode(null).isEmpty())
        val id = buttons[0].id
        assertTrue(LayoutStore.isCustomKey(id))
        // Ids must carry no comma, and two calls must give different ids.
        assertFalse(',' in id)
        assertFalse(id == buttons[1].id)
    }

    @Test
    fun buttonOrderDropsUnknownAndRepeatedKeysAndAppendsMissingOnes() {
        val custom = CustomButton(CustomButtonCodec.newId(), "Mine", "html", "", false)
        LayoutStore.addCustomButton(context, custom)
        // The input has an unknown custom key, a repeated home and no forward or reload, so the
        // kept order is home, the custom id, back, then the missing defaults appended.
        LayoutStore.setButtonOrder(context, listOf("home", "custom_gone", "home", custom.id, "back"))
        val order = LayoutStore.getButtonOrder(context)
        assertEquals(listOf("home", custom.id, "back", "forward", "reload"), order.take(5))
        assertEquals(LayoutStore.DEFAULT_ORDER.size + 1, order.size)
        // The button is hidden before it is removed, so the empty hidden set at the end shows that
        // removal clears it there too.
        LayoutStore.setButtonVisible(context, custom.id, false)
        LayoutStore.removeCustomButton(context, custom.id)
        assertFalse(custom.id in LayoutStore.getButtonOrder(context))
        assertTrue(LayoutStore.getHiddenButtons(context).isEmpty())
    }

    @Test
    fun historySkipsInternalPagesMovesRevisitsUpAndKeepsTheNewest500() {
        val history = HistoryStore(context)
        // about: and data: pages are expected to be skipped, so they take none of the 500 places.
        history.add("about:blank", "")
        history.add("data:text/html,hi", "")
        (1..501).forEach { history.add("https://site.example/$it", "") }
        history.add("https://site.example/3", "Again")
        val pages = history.list()
        assertEquals(500, pages.size)
        // The time is copied from the result, so only the address and title are compared.
        assertEquals(SavedPage("https://site.example/3", "Again", pages[0].time), pages[0])
        assertEquals("https://site.example/2", pages.last().url)
    }
}
