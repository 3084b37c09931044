package com.quatalor.core.utilities;

import static org.junit.Assert.assertEquals;

import android.text.Html;
import android.text.Spannable;
import android.text.style.URLSpan;

import com.quatalor.core.customviews.LinkClickableSpan;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RichTextUtilsTest {

    @Test
    public void everyUrlSpanBecomesALinkThatReportsItsUrl() {
        final List<String> clicked = new ArrayList<String>();
        Spannable text = RichTextUtils.replaceAll(
                Html.fromHtml("Read the <a href=\"http://a.example/terms\">terms</a> and <a href=\"http://a.example/privacy\">privacy</a>"),
                URLSpan.class, new RichTextUtils.SpanConverter<URLSpan, LinkClickableSpan>() {
                    @Override
                    public LinkClickableSpan convert(URLSpan span) {
                        return new LinkClickableSpan(span.getURL(), new LinkClickableSpan.OnClickListener() {
                            @Override
                            public void onClick(String url) {
                                clicked.add(url);
                            }
                        });
                    }
                });
        assertEquals(0, text.getSpans(0, text.length(), URLSpan.class).length);
        LinkClickableSpan[] links = text.getSpans(0, text.length(), LinkClickableSpan.class);
        assertEquals(2, links.length);
        assertEquals("terms", text.subSequence(text.getSpanStart(links[0]), text.getSpanEnd(links[0])).toString());
        for (LinkClickableSpan link : links) {
            link.onClick(null);
        }
        assertEquals("[http://a.example/terms, http://a.example/privacy]", clicked.toString());
    }
}
