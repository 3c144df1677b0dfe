/*
 * Checks CashDrawerService over a pty: bytes the service writes are read from drawerPeer, and
 * status replies are written to it. It covers the pulse on opening, tracked versus read-back open
 * state, the info string and which drawer numbers are accepted.
 */
package com.torrovio.service.hardware;

import com.torrovio.PosTestBase;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

import static org.junit.jupiter.api.Assertions.*;

class CashDrawerServiceTest extends PosTestBase {

    /**
     * Expected bytes per drawer: openDrawer() and kickDrawer() send the first, and openDrawer(2)
     * sends the second.
     */
    static final byte[] PULSE_1 = {0x1B, 0x70, 0x00, 0x19, (byte) 0xFA}, PULSE_2 = {0x1B, 0x70, 0x01, 0x19, (byte) 0xFA};

    @Autowired
    CashDrawerService drawer;

    /** The drawer's status byte, waiting until the pty has passed it on. */
    private CashDrawerService replied(int status) throws Exception {
        writePeer(drawerPeer, new byte[] {(byte) status});
        Thread.sleep(200);
        return drawer;
    }

    /** J14: the ESC p pulse per drawer on the port, the status kept or read back from the drawer. */
    @Test
    void pulseOnPortAndStatus() throws Exception {
        // Drains anything already waiting on the peer, so the next read holds only this test's
        // output.
        readPeer(drawerPeer);
        assertTrue(drawer.openDrawer());
        assertArrayEquals(PULSE_1, readPeer(drawerPeer));
        assertTrue(drawer.isDrawerOpen(), "no reply keeps the tracked state");
        assertEquals("Open", drawer.getDrawerStatus());
        assertTrue(drawer.closeDrawer());
        assertEquals("Port: " + drawerPeer.resolveSibling("drawer") + ", Baud: 9600, Connected: true, Status: Closed",
                drawer.getDrawerInfo());

        assertTrue(replied(0x04).isDrawerOpen(), "status bit 2 from the drawer");
        assertFalse(replied(0x00).isDrawerOpen());
        new Thread(() -> assertDoesNotThrow(() -> { Thread.sleep(300); replied(0x04); })).start();
        assertTrue(drawer.isDrawerOpen(), "a reply that comes later is awaited");
        // Each of the four isDrawerOpen calls since the pulse was read wrote the same request.
        assertArrayEquals(new byte[] {0x1B, 0x76, 0x1B, 0x76, 0x1B, 0x76, 0x1B, 0x76}, readPeer(drawerPeer));

        // Drawer 3 is refused and writes nothing, as the combined read below shows.
        assertFalse(drawer.openDrawer(3));
        assertTrue(drawer.kickDrawer());
        assertTrue(drawer.openDrawer(2));
        byte[] both = new byte[10];
        System.arraycopy(PULSE_1, 0, both, 0, 5);
        System.arraycopy(PULSE_2, 0, both, 5, 5);
        assertArrayEquals(both, readPeer(drawerPeer));
        drawer.closeDrawer();
    }
}
