/*
 * NPS plugin: on page load, shows the notification flag that invites the user to take the survey when it is due.
 * The user's schedule lives on the server (rest/nps/1.0/config) or, in cloud mode, in local storage.
 */
(function ($, NPS) {
    'use strict';

    // The flag shows on at most this many page loads in a row before the survey is quietly put off.
    var MAX_DISPLAYS = 3;
    // After this many dismissals the flag offers to opt out for good.
    var DISMISSALS_BEFORE_OPT_OUT = 3;

    /*
     * Two stores with one interface, both answering promises of the state
     * {nextSurveyDate, optedOut, dismissedCount, due}:
     *   load()          reads the state;
     *   update(changes) stores changes ({dismissedCount} and/or {optedOut}) and schedules the next survey
     *                   30..150 days on.
     * The cloud store answers already-resolved promises, so its callbacks run at once.
     */
    var serverStore = {
        load: function () {
            return NPS.ajax('GET', 'config').then(fromServer);
        },
        update: function (changes) {
            // Without nextSurveyDate the server reschedules, and answers with the whole config.
            return NPS.ajax('PUT', 'config', changes).then(fromServer);
        }
    };

    function fromServer(config) {
        return {
            nextSurveyDate: config.nextSurveyDate,
            optedOut: NPS.toBool(config.optedOut),
            dismissedCount: parseInt(config.dismissedCount, 10) || 0,
            due: config.timeToNextSurvey <= 0
        };
    }

    var cloudStore = {
        load: function () {
            var next = parseInt(NPS.storage.get('nextSurveyDate'), 10);
            if (isNaN(next)) {
                // First visit: the first survey comes 7..14 days on.
                next = NPS.daysFromNow(7, 14);
                NPS.storage.set('nextSurveyDate', next);
            }
            return $.Deferred().resolve({
                nextSurveyDate: next,
                optedOut: NPS.storage.get('optedOut') === 'true',
                dismissedCount: parseInt(NPS.storage.get('dismissedCount'), 10) || 0,
                due: next <= new Date().getTime()
            }).promise();
        },
        update: function (changes) {
            if (changes.dismissedCount !== undefined) {
                NPS.storage.set('dismissedCount', changes.dismissedCount);
            }
            if (changes.optedOut !== undefined) {
                NPS.storage.set('optedOut', changes.optedOut);
            }
            NPS.storage.set('nextSurveyDate', NPS.daysFromNow(30, 150));
            return cloudStore.load();
        }
    };

    function displayCount() {
        return parseInt(NPS.storage.get('displayCount'), 10) || 0;
    }

    function setDisplayCount(count) {
        NPS.storage.set('displayCount', count);
    }

    function showNotification(store, state) {
        var $flag = NPS.createFlag('nps-header-notification', 'Got a minute?',
            'Help us improve ' + NPS.productName() + ' by answering two quick questions.', true);
        var $open = NPS.el('button', {type: 'button', id: 'nps-header-notification-open-survey', 'class': 'aui-button aui-button-primary'}, 'Give feedback');
        var $actions = NPS.el('div', {'class': 'nps-flag-actions'}).append($open);
        if (state.dismissedCount >= DISMISSALS_BEFORE_OPT_OUT) {
            $actions.append(NPS.el('a', {href: '#', id: 'nps-header-notification-dismiss-survey'}, 'Don\'t ask me again'));
        }
        $flag.append($actions);

        var busy = false;

        // Wraps a user action on the flag: runs it once (controls are dead while it is pending)
        // and starts the count of page loads in a row afresh.
        function action(fn) {
            return function (e) {
                e.preventDefault();
                if (busy) {
                    return;
                }
                busy = true;
                setDisplayCount(0);
                fn();
            };
        }

        // Stores the changes, reschedules and reports the new date. The flag goes only after this,
        // so that both events are out once it has gone.
        function reschedule(changes) {
            return store.update(changes).done(function (newState) {
                NPS.fireEvent('nps.survey.schedule', {nextSurveyDate: String(newState.nextSurveyDate)});
            });
        }

        $open.on('click', action(function () {
            NPS.fireEvent('nps.survey.start');
            // Taking the survey ends the run of dismissals.
            reschedule({dismissedCount: 0}).always(function () {
                $flag.remove();
                NPS.showSurveyDialog();
            });
        }));

        $flag.find('.icon-close').on('click', action(function () {
            NPS.fireEvent('nps.survey.cancel', {cancelContext: 'notification'});
            reschedule({dismissedCount: state.dismissedCount + 1}).always(function () {
                $flag.remove();
            });
        }));

        $flag.find('#nps-header-notification-dismiss-survey').on('click', action(function () {
            store.update({optedOut: true}).always(function () {
                $flag.remove();
            });
        }));
    }

    // The state is read as soon as this script runs, not when the page is ready, so the decision belongs to this
    // page load even if the schedule changes while the page finishes loading. Only the flag waits for the page.
    if (NPS.username()) {
        var store = NPS.isCloud() ? cloudStore : serverStore;
        store.load().done(function (state) {
            if (state.optedOut || !state.due) {
                return;
            }
            if (displayCount() >= MAX_DISPLAYS) {
                // Ignored for long enough: put the survey off without asking.
                setDisplayCount(0);
                store.update({dismissedCount: state.dismissedCount});
                return;
            }
            setDisplayCount(displayCount() + 1);
            $(function () {
                showNotification(store, state);
            });
        });
    }
}(AJS.$, window.NPS));
