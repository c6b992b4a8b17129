/*
 * NPS plugin: code shared by the other web resources, loaded first and once.
 * Defines the global namespace NPS: host details, analytics events, the plugin's REST, per-user local storage,
 * the flags and the survey dialog (also used by the admin page's preview).
 */
(function ($) {
    'use strict';

    var NPS = window.NPS = window.NPS || {};

    var DAY = 24 * 60 * 60 * 1000;
    var ROLES = [
        ['', 'Choose your role'],
        ['developer', 'Developer'],
        ['tester', 'Tester / QA'],
        ['devops', 'DevOps / Release engineer'],
        ['team-lead', 'Team lead'],
        ['project-manager', 'Project manager'],
        ['product-manager', 'Product manager'],
        ['designer', 'Designer'],
        ['administrator', 'System administrator'],
        ['executive', 'Executive'],
        ['other', 'Other']
    ];

    /* ---------- Host details ---------- */

    NPS.productName = function () {
        return AJS.Meta.get('product-name') || '';
    };

    // The product as analytics events name it, e.g. 'fisheye and crucible'.
    NPS.product = function () {
        return NPS.productName().toLowerCase();
    };

    NPS.username = function () {
        return AJS.Meta.get('remote-user') || '';
    };

    NPS.isCloud = function () {
        return AJS.Meta.get('on-demand') === 'true';
    };

    // Server values may come as booleans or as the strings 'true'/'false'.
    NPS.toBool = function (value) {
        return value === true || value === 'true';
    };

    // A time (ms since the epoch) picked at random between minDays and maxDays from now.
    NPS.daysFromNow = function (minDays, maxDays) {
        return new Date().getTime() + Math.round((minDays + Math.random() * (maxDays - minDays)) * DAY);
    };

    /* ---------- Analytics events and REST ---------- */

    NPS.fireEvent = function (name, data) {
        AJS.trigger('analyticsEvent', {name: name, data: $.extend({}, data, {product: NPS.product()})});
    };

    // Calls rest/nps/1.0/<path>; body (optional) is sent as JSON. Returns the jqXHR.
    NPS.ajax = function (method, path, body) {
        var options = {
            url: AJS.contextPath() + '/rest/nps/1.0/' + path,
            type: method,
            dataType: 'json',
            cache: false,
            // Some answers have an empty body: take that as null instead of failing to parse it.
            converters: {
                'text json': function (text) {
                    return text ? JSON.parse(text) : null;
                }
            }
        };
        if (body !== undefined) {
            options.contentType = 'application/json';
            options.data = JSON.stringify(body);
        }
        return $.ajax(options);
    };

    /* ---------- Per-user local storage: keys 'nps-<username>-<name>' ---------- */

    function storageKey(name) {
        return 'nps-' + NPS.username() + '-' + name;
    }

    // Storage can be missing or refuse writes (private browsing): then it silently holds nothing.
    NPS.storage = {
        get: function (name) {
            try {
                return window.localStorage.getItem(storageKey(name));
            } catch (e) {
                return null;
            }
        },
        set: function (name, value) {
            try {
                window.localStorage.setItem(storageKey(name), String(value));
            } catch (e) {
                // nothing to do
            }
        }
    };

    /* ---------- DOM helpers ---------- */

    // Creates a detached element with the given attributes and text.
    function el(tag, attrs, text) {
        var $el = $(document.createElement(tag));
        if (attrs) {
            $el.attr(attrs);
        }
        if (text !== undefined) {
            $el.text(text);
        }
        return $el;
    }
    NPS.el = el;

    // Sets the raw attribute disabled="true" (what a WebDriver reads back as "true"), or removes it.
    NPS.setDisabled = function ($button, disabled) {
        $button.each(function () {
            if (disabled) {
                this.setAttribute('disabled', 'true');
            } else {
                this.removeAttribute('disabled');
            }
        });
    };

    function button(attrs, text, primary) {
        return el('button', $.extend({type: 'button', 'class': primary ? 'aui-button aui-button-primary' : 'aui-button'}, attrs), text);
    }

    /* ---------- Flags ---------- */

    function flagContainer() {
        var $container = $('#nps-flags');
        if (!$container.length) {
            $container = el('div', {id: 'nps-flags', 'class': 'nps-flags'}).appendTo(document.body);
        }
        return $container;
    }

    // Shows a flag (replacing any flag with the same id) and returns it; closable adds an '.icon-close' control
    // that the caller wires. The caller appends its own actions to the returned flag.
    NPS.createFlag = function (id, title, body, closable) {
        $('#' + id).remove();
        var $flag = el('div', {id: id, 'class': 'nps-flag aui-message', role: 'alert'});
        if (closable) {
            $flag.append(el('button', {type: 'button', 'class': 'icon-close', 'aria-label': 'Close'}, '\u00d7'));
        }
        $flag.append(el('p', {'class': 'nps-flag-title title'}, title), el('p', {'class': 'nps-flag-body'}, body));
        flagContainer().append($flag);
        return $flag;
    };

    // The thank-you flag after a survey was sent; it closes by itself after 2 seconds.
    NPS.showConfirmationFlag = function () {
        var $flag = NPS.createFlag('nps-header-confirmation', 'Thanks for your feedback!',
            'Your answers help us make ' + NPS.productName() + ' better.', true);
        $flag.find('.icon-close').on('click', function () {
            $flag.remove();
        });
        setTimeout(function () {
            $flag.remove();
        }, 2000);
        return $flag;
    };

    // Tells a system administrator that the product surveys its users, and lets them keep or turn off the survey.
    // Shown once per page at most; fires nps.server.acknowledge.show each time it shows.
    NPS.showAcknowledgementFlag = function () {
        if ($('#acknowledge-nps-flag').length) {
            return;
        }
        var $flag = NPS.createFlag('acknowledge-nps-flag', 'We\'re gathering feedback',
            NPS.productName() + ' will now and then ask its users how likely they are to recommend it ' +
            '(a short Net Promoter Score survey, sent with your analytics data). You can change this later ' +
            'in the analytics settings.', false);
        var $buttons = button({'data-nps-enable': 'true'}, 'Keep the survey on', true)
            .add(button({'data-nps-enable': 'false'}, 'Turn the survey off'));
        $flag.append(el('div', {'class': 'nps-flag-actions'}).append($buttons));

        $buttons.on('click', function () {
            var enabled = $(this).attr('data-nps-enable') === 'true';
            NPS.setDisabled($buttons, true);
            $.when(NPS.ajax('PUT', 'status/acknowledge', {npsAcknowledged: true}),
                NPS.ajax('PUT', 'status/enable', {npsEnabled: enabled}))
                .done(function () {
                    NPS.fireEvent('nps.server.acknowledge.accept', {enabled: enabled});
                    // On the analytics admin page, keep its NPS setting in step.
                    $('#enable-nps').prop('checked', enabled);
                    $flag.remove();
                })
                .fail(function () {
                    // Leave the flag up so the administrator can try again.
                    NPS.setDisabled($buttons, false);
                });
        });

        NPS.fireEvent('nps.server.acknowledge.show');
    };

    /* ---------- Survey dialog ---------- */

    function closeDialogs() {
        $('#nps-survey-dialog, #nps-contact-dialog').remove();
    }

    // Shows the survey. options.preview: the admin page's preview, which fires no events and stores nothing.
    // In server mode Send fires nps.survey.submit at once; in cloud mode it first asks for contact details.
    NPS.showSurveyDialog = function (options) {
        var preview = !!(options && options.preview);
        var rank = null;
        var i;
        closeDialogs();

        var $ranks = el('div', {'class': 'nps-ranks', role: 'group', 'aria-labelledby': 'nps-survey-title'});
        for (i = 0; i <= 10; i++) {
            $ranks.append(button({id: 'nps-rank-' + i, 'class': 'aui-button nps-rank', 'data-rank': i, 'aria-pressed': 'false'}, String(i)));
        }
        var $role = el('select', {id: 'nps-role', 'class': 'select'});
        $.each(ROLES, function (index, role) {
            $role.append(el('option', {value: role[0]}, role[1]));
        });
        var $comment = el('textarea', {id: 'nps-comment', 'class': 'textarea', rows: 3});
        var $send = button({id: 'nps-send-button'}, 'Send', true);
        var $cancel = button({id: 'nps-cancel-button', 'class': 'aui-button aui-button-link'}, 'Cancel');

        var $dialog = el('div', {id: 'nps-survey-dialog', 'class': 'nps-dialog', role: 'dialog', 'aria-labelledby': 'nps-survey-title'}).append(
            el('h2', {id: 'nps-survey-title'}, 'How likely are you to recommend ' + NPS.productName() +
                ' to a friend or colleague?' + (preview ? ' (preview)' : '')),
            $ranks,
            el('p', {'class': 'nps-rank-legend'}, '0 = not at all likely, 10 = extremely likely'),
            el('label', {'for': 'nps-role'}, 'Which best describes your role?'),
            $role,
            el('label', {'for': 'nps-comment'}, 'What is the most important reason for your score? (optional)'),
            $comment,
            el('div', {'class': 'nps-dialog-buttons'}).append($send, $cancel));

        // Send needs a rank and a role.
        function updateSend() {
            NPS.setDisabled($send, rank === null || !$role.val());
        }

        $ranks.on('click', '.nps-rank', function () {
            rank = parseInt($(this).attr('data-rank'), 10);
            $ranks.children().removeClass('nps-selected active').attr('aria-pressed', 'false');
            $(this).addClass('nps-selected active').attr('aria-pressed', 'true');
            updateSend();
        });
        $role.on('change', updateSend);

        $cancel.on('click', function () {
            if (!preview) {
                NPS.fireEvent('nps.survey.cancel', {cancelContext: 'click'});
            }
            $dialog.remove();
        });

        $send.on('click', function () {
            if (rank === null || !$role.val()) {
                return;
            }
            var answers = {rank: rank, role: $role.val(), comment: $comment.val()};
            if (preview) {
                $dialog.remove();
            } else if (NPS.isCloud()) {
                $dialog.remove();
                showContactDialog(answers);
            } else {
                NPS.fireEvent('nps.survey.submit', answers);
                $dialog.remove();
                NPS.showConfirmationFlag();
            }
        });

        updateSend();
        $dialog.appendTo(document.body);
        return $dialog;
    };

    // Cloud only: asks for optional contact details, then sends the answers with them.
    function showContactDialog(answers) {
        var $name = el('input', {type: 'text', id: 'nps-contact-name', 'class': 'text'});
        var $email = el('input', {type: 'email', id: 'nps-contact-email', 'class': 'text'});
        var $done = button({id: 'nps-done-button'}, 'Done', true);
        var $dialog = el('div', {id: 'nps-contact-dialog', 'class': 'nps-dialog', role: 'dialog', 'aria-labelledby': 'nps-contact-title'}).append(
            el('h2', {id: 'nps-contact-title'}, 'May we contact you about your feedback?'),
            el('p', {}, 'Leave your details if you are happy to talk to us (optional).'),
            el('label', {'for': 'nps-contact-name'}, 'Name'),
            $name,
            el('label', {'for': 'nps-contact-email'}, 'Email'),
            $email,
            el('div', {'class': 'nps-dialog-buttons'}).append($done));

        $done.on('click', function () {
            var data = $.extend({}, answers);
            var name = $.trim($name.val());
            var email = $.trim($email.val());
            if (name) {
                data.name = name;
            }
            if (email) {
                data.email = email;
            }
            NPS.fireEvent('nps.survey.submit', data);
            $dialog.remove();
            NPS.showConfirmationFlag();
        });

        $dialog.appendTo(document.body);
    }
}(AJS.$));
