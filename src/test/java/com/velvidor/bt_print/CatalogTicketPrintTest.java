/*
 * Prints a catalog ticket end to end: PrintingFlow makes a shop with two products in catalog
 * "Main" and one in "Other", pairs a printer whose output is gathered in a byte stream, and starts
 * the print service. The seller then opens the products tabs from the menu and asks twice to print
 * the catalog. The first time the printer list is left without a choice and nothing is printed;
 * the second time the printer is picked and the ticket bytes are checked. catalogTab finds the
 * catalog fragment among the tabs' fragments.
 */
package com.velvidor.bt_print;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.velvidor.AppTestRunner;
import com.velvidor.Idle;
import com.velvidor.PrintingFlow;
import com.velvidor.browser.v1.R;
import com.velvidor.tabs.CatalogsTab;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;

/**
 * Native graphics mode makes Robolectric draw with real graphics instead of stubbed drawing.
 */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CatalogTicketPrintTest {

    /**
     * Job 37: the seller prints the shown catalog of a shop with two catalogs (each tab binds the print service); leaving the
     * device list first prints nothing, then the printer is picked and the ticket prints.
     */
    @Test
    public void sellerPrintsCatalogTicketOnPickedPrinter() throws Exception {
        // The nanoTime suffix gives each run its own shop login.
        String login = "catprint" + System.nanoTime();
        PrintingFlow.shop(login);
        PrintingFlow.product(login, "Main", "Mug", "12.50", null);
        PrintingFlow.product(login, "Main", "Teapot", "30", null);
        PrintingFlow.product(login, "Other", "Spoon", "2", null);
        ByteArrayOutputStream paper = PrintingFlow.printerReceives(PrintingFlow.pairPrinter());
        // Bluetooth is turned on before the print service is started.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        PrintingFlow.startPrintService();

        Activity products = PrintingFlow.openFromMenu(PrintingFlow.sellerLogsIn(login), R.id.menu_seller_products);
        final FragmentActivity tabs = (FragmentActivity) products;
        // The catalog tab has to exist and report isInit before window focus is given.
        Idle.until(() -> catalogTab(tabs) != null && catalogTab(tabs).isInit());
        // Window focus is sent by hand, and only then does the test wait for the default list to
        // load.
        tabs.onWindowFocusChanged(true);
        Idle.until(() -> catalogTab(tabs).isDefaultListLoaded);

        shadowOf(tabs).clickMenuItem(R.id.print_catalog);
        PrintingFlow.pickPrinter(tabs, false);
        // Leaving the device list without a choice must send no bytes to the printer.
        assertEquals(0, paper.size());

        shadowOf(tabs).clickMenuItem(R.id.print_catalog);
        PrintingFlow.pickPrinter(tabs, true);
        byte[] ticket = PrintingFlow.awaitTicket(paper);

        // Bytes 6 and 7 of the ticket are read as a little-endian 16-bit number: for example, 0x70
        // and 0x01 give 112 + 256 = 368, which passes the check below.
        int rows = (ticket[6] & 0xFF) + ((ticket[7] & 0xFF) << 8);
        assertTrue("two products make the ticket long: " + rows, rows > 350);
    }

    /**
     * Returns the first CatalogsTab among the support fragments, or null when there is none or the
     * fragment list is null.
     */
    private static CatalogsTab catalogTab(FragmentActivity tabs) {
        if (tabs.getSupportFragmentManager().getFragments() != null) {
            for (Fragment f : tabs.getSupportFragmentManager().getFragments()) {
                if (f instanceof CatalogsTab) {
                    return (CatalogsTab) f;
                }
            }
        }
        return null;
    }
}
