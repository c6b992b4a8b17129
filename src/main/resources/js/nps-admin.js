/*
 * NPS plugin: the NPS setting on the analytics admin page (a checkbox saved with the page's form, and a link to
 * preview the survey), and the acknowledgement flag once the administrator acknowledges the privacy policy there.
 */
(function ($, NPS) {
    'use strict';

    // True when the element is on the page and not hidden.
    function isShown($element) {
        return $element.length > 0 && $element.css('display') !== 'none' && !$element.is('[hidden]');
    }

    function analyticsSelected() {
        return $('#enable-analytics').is(':checked');
    }

    // Adds the checkbox and the preview link before the save button, once.
    function addControls(status) {
        if ($('#enable-nps').length) {
            return;
        }
        var $checkbox = NPS.el('input', {type: 'checkbox', id: 'enable-nps', 'class': 'checkbox'})
            .prop('checked', NPS.toBool(status.npsEnabled))
            .prop('disabled', $('#disable-analytics').is(':checked'));
        var $preview = NPS.el('a', {href: '#', id: 'nps-preview'}, 'Preview the survey');
        $preview.on('click', function (e) {
            e.preventDefault();
            NPS.showSurveyDialog({preview: true});
        });
        $('#analytics-submit').before(NPS.el('div', {id: 'nps-setting', 'class': 'checkbox nps-setting'}).append(
            $checkbox,
            ' ',
            NPS.el('label', {'for': 'enable-nps'}, 'Ask users how likely they are to recommend ' + NPS.productName() +
                ' (Net Promoter Score survey)'),
            ' ',
            $preview));
    }

    $(function () {
        if (!$('#analytics-enable-form').length) {
            return;
        }
        // Whether analytics is on as saved, i.e. as the page was rendered, before the user touches the radios.
        var analyticsOn = analyticsSelected();
        var status = NPS.ajax('GET', 'status');

        status.done(function (result) {
            // While the privacy policy waits for acknowledgement, the survey cannot run: no setting yet.
            if (analyticsOn && !isShown($('#policy-update-message'))) {
                addControls(result);
            }
        });

        // The survey needs analytics: the setting is frozen while analytics is being turned off.
        $('#enable-analytics, #disable-analytics').on('change', function () {
            $('#enable-nps').prop('disabled', $('#disable-analytics').is(':checked'));
        });

        // A click handler runs before the form's submit handler, so this PUT goes before the page saves.
        $('#analytics-submit').on('click', function () {
            var $checkbox = $('#enable-nps');
            // Disabled (analytics being turned off): the setting is not being edited, leave it as saved.
            if (!$checkbox.length || $checkbox.prop('disabled')) {
                return;
            }
            var enabled = $checkbox.prop('checked');
            NPS.fireEvent('nps.server.status.changed', {enabled: enabled});
            NPS.ajax('PUT', 'status/enable', {npsEnabled: enabled});
        });

        // The page acknowledged the privacy policy without reloading: offer the setting now and,
        // if NPS was never acknowledged, ask the administrator about it.
        AJS.bind('analytics.policy.acknowledged', function () {
            if (!analyticsSelected()) {
                return;
            }
            status.done(function (result) {
                addControls(result);
                if (!NPS.toBool(result.npsAcknowledged)) {
                    NPS.showAcknowledgementFlag();
                }
            });
        });
    });
}(AJS.$, window.NPS));
