/*
 * Drives the flag that asks a user to acknowledge or decline the survey feature, and reports when
 * the requests it sends have finished. enable and disable each install a jQuery hook that records
 * the URL of every completed AJAX request, then click their button. They return a condition that
 * reads the recorded URLs back through the same JavascriptExecutor. The hook must be installed
 * before the click, or requests the click starts could finish unrecorded.
 */
package it.com.tormevex.nps.plugin.pageobjects;

import com.atlassian.pageobjects.elements.ElementBy;
import com.atlassian.pageobjects.elements.PageElement;
import com.atlassian.pageobjects.elements.query.Conditions;
import com.atlassian.pageobjects.elements.query.Queries;
import com.atlassian.pageobjects.elements.query.TimedCondition;
import com.atlassian.pageobjects.elements.timeout.DefaultTimeouts;
import com.atlassian.pageobjects.elements.timeout.Timeouts;
import com.google.common.base.Supplier;

import java.util.List;

import org.hamcrest.Matchers;
import org.openqa.selenium.JavascriptExecutor;

public class AcknowledgementFlag {

    public static final String ACKNOWLEDGE_NPS_FLAG = "acknowledge-nps-flag";
    /**
     * Assigning without a declaration makes the array a page global, so the separate script in
     * RETRIEVE_AJAX_COMPLETE_URLS can read it later; each run empties it again.
     */
    private static final String COLLECT_AJAX_COMPLETE_URLS_SCRIPT = "" +
            "npsAjaxCompleteUrls = [];\n" +
            "AJS.$(document).ajaxComplete(function (e, xhr, settings) {\n" +
            "\u2002\u2002npsAjaxCompleteUrls.push(settings.url);\n" +
            "})";
    private static final String RETRIEVE_AJAX_COMPLETE_URLS = "" +
            "return npsAjaxCompleteUrls;";
    private static final String NPS_REST_ACKNOWLEDGE = "/rest/nps/1.0/status/acknowledge";
    private static final String NPS_REST_ENABLE = "/rest/nps/1.0/status/enable";

    @ElementBy (id = ACKNOWLEDGE_NPS_FLAG)
    PageElement acknowledgementFlag;

    /**
     * Both buttons are looked up inside the flag by their data-nps-enable value, "true" for enable
     * and "false" for disable.
     */
    @ElementBy (cssSelector = '#' + ACKNOWLEDGE_NPS_FLAG + " [data-nps-enable=\"true\"]")
    PageElement enableButton;

    @ElementBy (cssSelector = '#' + ACKNOWLEDGE_NPS_FLAG + " [data-nps-enable=\"false\"]")
    PageElement disableButton;

    private final JavascriptExecutor javascriptExecutor;
    private final Timeouts timeouts = new DefaultTimeouts();

    public AcknowledgementFlag(JavascriptExecutor javascriptExecutor) {
        this.javascriptExecutor = javascriptExecutor;
    }

    public TimedCondition enable() {
        installAjaxCompleteUrlsCollector();
        enableButton.click();
        return waitForAjaxCompleteUrls();
    }

    public TimedCondition disable() {
        installAjaxCompleteUrlsCollector();
        disableButton.click();
        return waitForAjaxCompleteUrls();
    }

    public TimedCondition isVisible() {
        return acknowledgementFlag.timed().isVisible();
    }

    private void installAjaxCompleteUrlsCollector() {
        javascriptExecutor.executeScript(COLLECT_AJAX_COMPLETE_URLS_SCRIPT);
    }

    /**
     * The condition is lazy: each poll reruns the retrieval script. It holds only once the
     * recorded URLs include one containing the acknowledge path and one containing the enable
     * path, in any order. disable waits on the same two paths as enable.
     */
    private TimedCondition waitForAjaxCompleteUrls() {
        return Conditions.forMatcher(
                Queries.forSupplier(timeouts, new Supplier<List<String>>() {
                    @Override
                    public List<String> get() {
                        return (List<String>) javascriptExecutor.executeScript(RETRIEVE_AJAX_COMPLETE_URLS);
                    }
                }),
                Matchers.hasItems(Matchers.containsString(NPS_REST_ACKNOWLEDGE), Matchers.containsString(NPS_REST_ENABLE)));
    }
}
