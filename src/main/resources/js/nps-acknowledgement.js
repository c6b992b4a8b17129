/*
 * NPS plugin: asks a system administrator to acknowledge the survey. The server loads this only while analytics
 * is on, the privacy policy acknowledged and NPS not yet acknowledged.
 */
(function ($, NPS) {
    'use strict';

    $(function () {
        NPS.showAcknowledgementFlag();
    });
}(AJS.$, window.NPS));
