/*
 * Checks what the buyer's product page shows and opens: pictures in a pager, an embedded video,
 * the escrow note, a document viewer intent, reviews, sharing, and how the pager keeps its pages.
 * Data is created on the test backend through BrowseFlow and Backend uploads. open() then scans
 * the product's address into a BuyerActivity and waits for the content frame to hold a
 * BuyerProductFragment. Intents fired by clicks are read back from the shadow activity instead of
 * being launched. The exception is the full-screen image screen, which is built from its intent to
 * check that it loads its picture.
 */
package com.velvidor.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.ImageView;

import com.google.gson.JsonObject;
import com.velvidor.Screens;
import com.velvidor.AppTestRunner;
import com.velvidor.Backend;
import com.velvidor.BrowseFlow;
import com.velvidor.Idle;
import com.velvidor.activities.buyer.BuyerActivity;
import com.velvidor.activities.common.FullScreenImageActivity;
import com.velvidor.browser.v1.R;
import com.service.ServiceURL;

import java.util.HashSet;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

@RunWith(AppTestRunner.class)
public class BuyerProductFragmentTest {

    /**
     * BrowseFlow state is reset before each test so that shops and scans from one test do not
     * reach the next.
     */
    @Before
    public void setUp() {
        BrowseFlow.reset();
    }

    /**
     * The fragment is placed in the content area asynchronously after the scan, hence the wait
     * before the cast.
     */
    private static BuyerProductFragment open(JsonObject product) throws Exception {
        BuyerActivity buyer = BrowseFlow.scan(product.get("Address").getAsString());
        Idle.until(() -> buyer.getSupportFragmentManager().findFragmentById(R.id.buyer_content) instanceof BuyerProductFragment);
        return (BuyerProductFragment) buyer.getSupportFragmentManager().findFragmentById(R.id.buyer_content);
    }

    /** Job 8: the product page shows its pictures (one opens full screen), video, escrow note, document and reviews. */
    @Test
    public void buyerViewsPicturesVideoDocumentAndReviews() throws Exception {
        String login = BrowseFlow.login("media");
        BrowseFlow.shop(login, null);
        JsonObject product = BrowseFlow.product(login, "Radio set", "80", "Main", "Audio",
                "\"VideoLink\":\"dQw4w9WgXcQ\",\"DocFileName\":\"Manual\",\"DocFilePath\":\"http://files.example/manual.pdf\",\"IsEscrowAvailable\":true");
        String id = product.get("ID").getAsString();
        // Each upload answers with the product and its image list. Only the second answer is kept,
        // because it lists both images, whose server names are checked against the full-screen
        // intents.
        Backend.upload("product/" + id + "/UploadImage", login, Backend.PASSWORD, "front.png", BrowseFlow.png(Color.RED));
        JsonObject withImages = Backend.upload("product/" + id + "/UploadImage", login, Backend.PASSWORD, "back.png", BrowseFlow.png(Color.BLUE)).getAsJsonObject();
        // Six reviews alternate ratings (odd i gives 4, even gives 5). Six is one more than the
        // page shows at first, so the Show all button must appear.
        for (int i = 1; i <= 6; i++) {
            BrowseFlow.review(product, false, i % 2 == 0 ? 5 : 4, "Review number " + i);
        }

        BuyerProductFragment page = open(product);
        View view = page.getView();
        // The radio group has one child per uploaded picture, matching the two pages in the pager.
        assertEquals(2, ((RadioGroup) view.findViewById(R.id.radiogroup)).getChildCount());
        ViewPager pictures = (ViewPager) view.findViewById(R.id.pager);
        assertEquals(2, pictures.getAdapter().getCount());

        WebView video = (WebView) view.findViewById(R.id.webView);
        assertEquals(View.VISIBLE, video.getVisibility());
        // The shadow WebView records the HTML last passed to loadData, which must embed the id
        // given in VideoLink.
        assertTrue(shadowOf(video).getLastLoadData().data.contains("youtube.com/embed/dQw4w9WgXcQ"));
        // The other embed view stays gone because only a video link was set.
        assertEquals(View.GONE, view.findViewById(R.id.webview_soundcloud).getVisibility());

        view.findViewById(R.id.imgEscrowInfo).performClick();
        Dialog escrow = ShadowDialog.getLatestDialog();
        assertNotNull(Screens.find(escrow.getWindow().getDecorView(), "Escrow available"));
        escrow.findViewById(R.id.btnOk).performClick();
        assertFalse(escrow.isShowing());

        // The document opens in an external viewer. The file URL is URL-encoded into the viewer's
        // url parameter, so ':' becomes %3A and '/' becomes %2F.
        view.findViewById(R.id.btnDocFile).performClick();
        Intent doc = shadowOf(page.getActivity()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, doc.getAction());
        assertEquals("http://docs.google.com/viewer?url=http%3A%2F%2Ffiles.example%2Fmanual.pdf", doc.getDataString());

        LinearLayout reviews = (LinearLayout) view.findViewById(R.id.llRatingList);
        Idle.until(() -> reviews.getChildCount() > 0);
        // Only five reviews are inflated at first. Show all adds the sixth synchronously and hides
        // itself.
        assertEquals(5, reviews.getChildCount());
        View showAll = view.findViewById(R.id.btnShowAll);
        assertEquals(View.VISIBLE, showAll.getVisibility());
        showAll.performClick();
        assertEquals(6, reviews.getChildCount());
        assertEquals(View.GONE, showAll.getVisibility());
        assertNotNull(Screens.find(reviews, "Review number 6"));

        // The pager has no real layout in a test, so it is measured and laid out at 1080×600 to
        // create the page children that are clicked below.
        pictures.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
        pictures.layout(0, 0, 1080, 600);
        Intent full = null;
        Set<String> shown = new HashSet<String>();
        // Each page click starts the full-screen activity. The names collected must cover both
        // uploads, prefixed with the product icons base URL; full keeps the last intent.
        for (int i = 0; i < pictures.getChildCount(); i++) {
            pictures.getChildAt(i).performClick();
            full = shadowOf(page.getActivity()).getNextStartedActivity();
            shown.add(full.getStringExtra("imageName"));
        }
        for (int i = 0; i < 2; i++) {
            String name = withImages.getAsJsonArray("Images").get(i).getAsJsonObject().get("Name").getAsString();
            assertTrue(shown.toString(), shown.contains(ServiceURL.productIconsURL + name));
        }
        // The full-screen screen is built from the last captured intent and loads its image
        // asynchronously; the wait ends once the ImageView has a drawable.
        FullScreenImageActivity fullScreen = Robolectric.buildActivity(FullScreenImageActivity.class, full).setup().get();
        ImageView image = (ImageView) fullScreen.findViewById(R.id.imgFullScreen);
        Idle.until(() -> image.getDrawable() != null);
    }

    /** Job 23 for a product: its share dialog hands the product's direct link to the share chooser. */
    @Test
    public void buyerSharesTheProductsDirectLink() throws Exception {
        String login = BrowseFlow.login("shareprod");
        JsonObject seller = BrowseFlow.shop(login, null);
        JsonObject product = BrowseFlow.product(login, "Wool hat", "15", "Main", "Hats", null);

        BuyerProductFragment page = open(product);
        // Sharing goes through a dialog that shows the product name. Its share button starts a
        // chooser that wraps an ACTION_SEND intent.
        page.getView().findViewById(R.id.ivShare).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(Screens.find(dialog.getWindow().getDecorView(), "Wool hat"));
        dialog.findViewById(R.id.btnQRShare).performClick();

        Intent chooser = shadowOf(page.getActivity()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        String text = share.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.contains("Wool hat"));
        // The shared text must end with a newline and the product's direct link, built from its
        // address; the subject must carry the shop's name.
        assertTrue(text, text.endsWith("\nhttp://velvidor.example/link/product/" + product.get("Address").getAsString()));
        assertTrue(share.getStringExtra(Intent.EXTRA_SUBJECT).contains(seller.get("Name").getAsString()));
    }

    /** Swiping through a product's pictures keeps in the pager only the pages beside the one shown. */
    @Test
    public void swipedPicturesLeaveThePager() throws Exception {
        String login = BrowseFlow.login("swipe");
        BrowseFlow.shop(login, null);
        JsonObject product = BrowseFlow.product(login, "Vase", "30", "Main", "Decor", null);
        // Four pictures give four pages, enough for the pager to drop pages that are no longer
        // beside the current one.
        for (int i = 0; i < 4; i++) {
            Backend.upload("product/" + product.get("ID").getAsString() + "/UploadImage", login, Backend.PASSWORD, i + ".png", BrowseFlow.png(Color.GREEN));
        }

        ViewPager pictures = (ViewPager) open(product).getView().findViewById(R.id.pager);
        pictures.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
        pictures.layout(0, 0, 1080, 600);
        // Jumping without animation to pages 1, 2 and 3 ends on the last page, whose only
        // neighbour is page 2, so two children remain.
        for (int i = 1; i < 4; i++) {
            pictures.setCurrentItem(i, false);
        }
        assertEquals(2, pictures.getChildCount());
    }
}
