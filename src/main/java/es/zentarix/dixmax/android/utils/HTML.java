/*
 * Builds the HTML pages served to a browser as plain Java strings: a waiting page, a playback
 * page, and a short closing page. A full waiting or playback page is the concatenation header +
 * content + footer, in that order. getHeaderHome or getHeaderVideo opens the document and stops
 * right after the opening body tag. getHomeContent or getVideoContent opens a hero section and
 * leaves exactly one div and that section unclosed. getFooter closes both, adds the page scripts
 * and ends the document. The footer script polls an address and reloads on certain page titles, so
 * the title texts in the headers and in getCloseSource act as signals between pages. No state is
 * kept between calls; every method returns a fresh string from its arguments and fixed text.
 */
package es.zentarix.dixmax.android.utils;

/**
 * Holds only static members and no mutable state, so every method can be called from any thread
 * without setup. Each method returns a String that the caller must concatenate in header, content,
 * footer order. The exception is getCloseSource, whose result is already a complete document. The
 * content methods leave tags open that only getFooter closes, so mixing one builder's output with
 * a different closing sequence yields unbalanced markup.
 */
public class HTML {

    /**
     * The HTTP request method token, spelled in upper case as HTTP defines it. Method names are
     * case-sensitive in HTTP, so comparisons against this value must be exact rather than
     * case-folded.
     */
    public static final String POST = "POST";
    /**
     * The HTTP header field name carrying the body size in bytes. Header field names match
     * case-insensitively in HTTP, so code looking this header up in a received request should
     * compare with equalsIgnoreCase rather than equals.
     */
    public static final String CONTENT_LENGTH = "Content-Length";
    /**
     * The HTTP header field name that carries a redirect target. As with the other header
     * constants, HTTP treats the name case-insensitively when reading it from a message.
     */
    public static final String LOCATION = "Location";

    /**
     * Returns the opening of the waiting page. It contains the doctype, the head with its title,
     * the stylesheet and library tags, and a large inline stylesheet, and it stops after the
     * opening body tag. The title text is load-bearing. The footer's error handler reloads the
     * page only when document.title equals exactly the waiting-page title, so editing that title
     * here without editing the footer stops the waiting page from reloading when the polled
     * address cannot be reached. The result must be followed by getHomeContent and then getFooter.
     */
    public static String getHeaderHome() {
        // A new builder is made on each call and receives a single append, so the result is just
        // the literal text. Because every operand of the long concatenation is a string literal,
        // Java folds it into one compile-time constant, and no per-call joining cost arises from
        // the many lines.
        StringBuilder builder = new StringBuilder();
        // The head loads the Bootstrap stylesheet and script, jQuery, and the video.js stylesheet
        // and IE8 helper. The Bootstrap tags carry integrity and crossorigin attributes, so the
        // browser rejects either file if its bytes do not hash to the stated value. In the inline
        // CSS, .overlay is the full-size, black, 0.85-opacity layer that the footer script
        // prepends into the hero. .hero .text has z-index 1 so the message sits above that layer.
        // The .btn-primary rule forces the orange fill on the waiting button with !important.
        // Media queries at 768, 576 and 320 pixels narrow margins and fonts on small screens. The
        // video rule here, full width with automatic height, is the only style difference from
        // getHeaderVideo, apart from the title. A style change meant for both pages therefore has
        // to be made in both methods.
        builder.append("<!DOCTYPE html>\n" +
                "<html lang=\"es\">\n" +
                "\n" +
                "<head><title>DixMax Web - Esperando enlace</title>\n" +
                "    <meta charset=\"utf-8\">\n" +
                "    <meta name=\"viewport\" content=\"width=device-width,initial-scale=1\">\n" +
                "    <link rel=\"shortcut icon\" type=\"image/png\" href=\"https://firebasestorage.googleapis.com/v0/b/YOUR_PROJECT_ID.appspot.com/o/logo.png?alt=media&token=YOUR_DOWNLOAD_TOKEN\"\n" +
                "    />\n" +
                "    <link rel=\"stylesheet\" href=\"https://maxcdn.bootstrapcdn.com/bootstrap/4.0.0/css/bootstrap.min.css\" integrity=\"sha384-Gn5384xqQ1aoWXA+058RXPxPg6fy4IWvTNh0E263XmFcJlSAwiGgFAW/dAiS6JXm\"\n" +
                "        crossorigin=\"anonymous\">\n" +
                "    <script src=\"https://maxcdn.bootstrapcdn.com/bootstrap/4.0.0/js/bootstrap.min.js\" integrity=\"sha384-JZR6Spejh4U02d8jOt6vLEHfe/JQGiRRSQQxSfFWpi1MquVdAyjUar5+76PVCmYl\"\n" +
                "        crossorigin=\"anonymous\"></script>\n" +
                "    <script src=\"https://ajax.googleapis.com/ajax/libs/jquery/3.3.1/jquery.min.js\"></script>\n" +
                "\n" +
                "    <link href=\"http://vjs.zencdn.net/6.6.3/video-js.css\" rel=\"stylesheet\">\n" +
                "\n" +
                "    <!-- If you'd like to support IE8 -->\n" +
                "    <script src=\"http://vjs.zencdn.net/ie8/1.1.2/videojs-ie8.min.js\"></script>\n" +
                "\n" +
                "    <style media=\"screen\" type=\"text/css\">\n" +
                "        /*reset*/\n" +
                "\n" +
                "        html,\n" +
                "        body {\n" +
                "            height: 100% !important;\n" +
                "        }\n" +
                "\n" +
                "        .main-loading {\n" +
                "            position: fixed;\n" +
                "            top: 50%;\n" +
                "            left: 50%;\n" +
                "            transform: translate(-50%, -50%);\n" +
                "            -webkit-transform: translate(-50%, -50%);\n" +
                "            -o-transform: translate(-50%, -50%);\n" +
                "            -moz-transform: translate(-50%, -50%);\n" +
                "            -ms-transform: translate(-50%, -50%);\n" +
                "            background-color: #fff;\n" +
                "            border-radius: 5px;\n" +
                "            -webkit-border-radius: 5px;\n" +
                "            -moz-border-radius: 5px;\n" +
                "            -o-border-radius: 5px;\n" +
                "            -ms-border-radius: 5px;\n" +
                "            background-image: url('../img/spinner.svg');\n" +
                "            background-size: 100%;\n" +
                "            width: 80px;\n" +
                "            height: 80px;\n" +
                "            box-shadow: 0 0 40px rgba(0, 0, 0, 0.05);\n" +
                "            -webkit-box-shadow: 0 0 40px rgba(0, 0, 0, 0.05);\n" +
                "            -moz-box-shadow: 0 0 40px rgba(0, 0, 0, 0.05);\n" +
                "            -ms-box-shadow: 0 0 40px rgba(0, 0, 0, 0.05);\n" +
                "            -o-box-shadow: 0 0 40px rgba(0, 0, 0, 0.05);\n" +
                "            z-index: 999999;\n" +
                "        }\n" +
                "\n" +
                "        .navbar-toggler {\n" +
                "            border-color: #fff;\n" +
                "            color: #fff;\n" +
                "        }\n" +
                "\n" +
                "        .navbar-toggler i {\n" +
                "            font-size: 30px;\n" +
                "        }\n" +
                "\n" +
                "        .row.col-spacing {\n" +
                "            margin-left: -25px;\n" +
                "            margin-right: -25px;\n" +
                "        }\n" +
                "\n" +
                "        .row.col-spacing [class^=\"col-\"] {\n" +
                "            padding-left: 25px;\n" +
                "            padding-right: 25px;\n" +
                "        }\n" +
                "\n" +
                "        .overlay {\n" +
                "            background-color: #000;\n" +
                "            opacity: .85;\n" +
                "            position: absolute;\n" +
                "            top: 0;\n" +
                "            left: 0;\n" +
                "            width: 100%;\n" +
                "            height: 100%;\n" +
                "        }\n" +
                "\n" +
                "        /*article read*/\n" +
                "\n" +
                "        .article-read {\n" +
                "            display: none;\n" +
                "            position: fixed;\n" +
                "            top: 0;\n" +
                "            left: 0;\n" +
                "            width: 100%;\n" +
                "            height: 100%;\n" +
                "            background-color: #fff;\n" +
                "            padding: 20px;\n" +
                "            z-index: 99999;\n" +
                "            overflow: auto;\n" +
                "        }\n" +
                "\n" +
                "        .article-read .article-read-inner {\n" +
                "            position: absolute;\n" +
                "            left: 50%;\n" +
                "            transform: translate(-50%, 0);\n" +
                "            -moz-transform: translate(-50%, 0);\n" +
                "            -webkit-transform: translate(-50%, 0);\n" +
                "            -ms-transform: translate(-50%, 0);\n" +
                "            -o-transform: translate(-50%, 0);\n" +
                "            padding: 50px 0 100px 0;\n" +
                "            width: 70%;\n" +
                "        }\n" +
                "\n" +
                "        .article-read .article-back {\n" +
                "            margin-bottom: 30px;\n" +
                "        }\n" +
                "\n" +
                "        .article-read .article-back .btn {\n" +
                "            border-color: #999;\n" +
                "            color: #999;\n" +
                "            text-transform: uppercase;\n" +
                "            font-weight: 800;\n" +
                "            border-radius: 30px;\n" +
                "            -webkit-border-radius: 30px;\n" +
                "            -moz-border-radius: 30px;\n" +
                "            -ms-border-radius: 30px;\n" +
                "            -o-border-radius: 30px;\n" +
                "            padding: 10px 25px;\n" +
                "            cursor: pointer;\n" +
                "            font-size: 14px;\n" +
                "        }\n" +
                "\n" +
                "        .article-read .article-back .btn i {\n" +
                "            margin-right: 5px;\n" +
                "        }\n" +
                "\n" +
                "        .article-read .article-back .btn:hover {\n" +
                "            background-color: #000;\n" +
                "            color: #fff;\n" +
                "        }\n" +
                "\n" +
                "        .article-read .article-title {\n" +
                "            font-size: 30px;\n" +
                "            font-weight: 800;\n" +
                "        }\n" +
                "\n" +
                "        .article-read .article-metas {\n" +
                "            display: inline-block;\n" +
                "            width: 100%;\n" +
                "            margin-bottom: 10px;\n" +
                "        }\n" +
                "\n" +
                "        .article-read .article-metas .meta {\n" +
                "            float: left;\n" +
                "            padding-right: 15px;\n" +
                "            font-size: 12px;\n" +
                "            text-transform: uppercase;\n" +
                "            color: #999;\n" +
                "            letter-spacing: 1px;\n" +
                "        }\n" +
                "\n" +
                "        .article-read .article-picture {\n" +
                "            width: 100%;\n" +
                "            margin-bottom: 20px;\n" +
                "        }\n" +
                "\n" +
                "        .article-read .article-picture img {\n" +
                "            width: 100%;\n" +
                "        }\n" +
                "\n" +
                "        .article-read .article-content {\n" +
                "            line-height: 28px;\n" +
                "        }\n" +
                "\n" +
                "        /*navbar*/\n" +
                "\n" +
                "        .navbar.main-navbar {\n" +
                "            position: fixed;\n" +
                "            width: 100%;\n" +
                "            padding-top: 25px;\n" +
                "            padding-bottom: 25px;\n" +
                "            z-index: 1;\n" +
                "        }\n" +
                "\n" +
                "        .navbar.main-navbar.bg-dark {\n" +
                "            background-color: #000 !important;\n" +
                "        }\n" +
                "\n" +
                "        .navbar.main-navbar .navbar-brand {\n" +
                "            width: 110px;\n" +
                "            padding: 0;\n" +
                "            line-height: 0;\n" +
                "        }\n" +
                "\n" +
                "        .navbar.main-navbar .navbar-brand img {\n" +
                "            width: 100%;\n" +
                "        }\n" +
                "\n" +
                "        .navbar.main-navbar .nav-link {\n" +
                "            color: #fff;\n" +
                "            padding: 0 20px;\n" +
                "            font-size: 14px;\n" +
                "            letter-spacing: 1px;\n" +
                "            color: rgba(255, 255, 255, .75);\n" +
                "            position: relative;\n" +
                "            transition: all .5s;\n" +
                "            -webkit-transition: all .5s;\n" +
                "            -o-transition: all .5s;\n" +
                "            -ms-transition: all .5s;\n" +
                "        }\n" +
                "\n" +
                "        .navbar.main-navbar .nav-link:after {\n" +
                "            content: ' ';\n" +
                "            position: absolute;\n" +
                "            bottom: -10px;\n" +
                "            left: 50%;\n" +
                "            transform: translateX(-50%);\n" +
                "            -moz-transform: translateX(-50%);\n" +
                "            -webkit-transform: translateX(-50%);\n" +
                "            -o-transform: translateX(-50%);\n" +
                "            -ms-transform: translateX(-50%);\n" +
                "            height: 2px;\n" +
                "            width: 0;\n" +
                "            background-color: #fff;\n" +
                "            transition: all .5s;\n" +
                "            -webkit-transition: all .5s;\n" +
                "            -o-transition: all .5s;\n" +
                "            -ms-transition: all .5s;\n" +
                "        }\n" +
                "\n" +
                "        .navbar.main-navbar .nav-link:hover {\n" +
                "            color: #fff;\n" +
                "        }\n" +
                "\n" +
                "        .navbar.main-navbar .nav-link:hover:after {\n" +
                "            width: 20px;\n" +
                "        }\n" +
                "\n" +
                "        .navbar.main-navbar .nav-item.active .nav-link {\n" +
                "            color: #fff;\n" +
                "        }\n" +
                "\n" +
                "        .navbar.main-navbar .nav-item.active .nav-link:after {\n" +
                "            width: 20px;\n" +
                "        }\n" +
                "\n" +
                "        .navbar.main-navbar .form-inline {\n" +
                "            margin-left: 15px;\n" +
                "        }\n" +
                "\n" +
                "        .navbar.main-navbar .form-inline .btn {\n" +
                "            border-radius: 30px;\n" +
                "            -webkit-border-radius: 30px;\n" +
                "            -moz-border-radius: 30px;\n" +
                "            -ms-border-radius: 30px;\n" +
                "            -o-border-radius: 30px;\n" +
                "            border-width: 2px;\n" +
                "            padding-left: 20px;\n" +
                "            padding-right: 20px;\n" +
                "            font-size: 14px;\n" +
                "            letter-spacing: 1px;\n" +
                "            background-color: transparent;\n" +
                "            border-color: #fff;\n" +
                "        }\n" +
                "\n" +
                "        .navbar.main-navbar .form-inline .btn:hover {\n" +
                "            background-color: #fff;\n" +
                "            color: #000;\n" +
                "            opacity: 1;\n" +
                "        }\n" +
                "\n" +
                "        /*hero*/\n" +
                "\n" +
                "        .hero {\n" +
                "            height: 100%;\n" +
                "            color: #fff;\n" +
                "            position: relative;\n" +
                "        }\n" +
                "\n" +
                "        .hero .text {\n" +
                "            position: absolute;\n" +
                "            top: 60%;\n" +
                "            left: 300px;\n" +
                "            right: 300px;\n" +
                "            transform: translateY(-60%);\n" +
                "            -webkit-transform: translateY(-60%);\n" +
                "            -moz-transform: translateY(-60%);\n" +
                "            -o-transform: translateY(-60%);\n" +
                "            -ms-transform: translateY(-60%);\n" +
                "            z-index: 1;\n" +
                "            text-align: center;\n" +
                "        }\n" +
                "\n" +
                "        .btn {\n" +
                "            border: 0px solid transparent;\n" +
                "        }\n" +
                "\n" +
                "        .hero .text h1 {\n" +
                "            margin: 0;\n" +
                "            font-size: 64px;\n" +
                "            font-weight: 300;\n" +
                "            letter-spacing: .5px;\n" +
                "            line-height: 1.3em;\n" +
                "        }\n" +
                "\n" +
                "        .hero .text h1 .bold {\n" +
                "            font-weight: 600;\n" +
                "        }\n" +
                "\n" +
                "        .hero .text p.lead {\n" +
                "            margin-bottom: 20px;\n" +
                "            text-transform: uppercase;\n" +
                "            letter-spacing: 1.5px;\n" +
                "            line-height: 0;\n" +
                "            font-size: 16px;\n" +
                "        }\n" +
                "\n" +
                "        .hero .cta {\n" +
                "            margin-top: 40px;\n" +
                "        }\n" +
                "\n" +
                "        .hero .cta .btn {\n" +
                "            padding: 15px 20px;\n" +
                "            text-transform: uppercase;\n" +
                "            font-size: 12px;\n" +
                "            letter-spacing: 1.3px;\n" +
                "            font-weight: 600;\n" +
                "        }\n" +
                "\n" +
                "        .hero .cta .btn.btn-primary {\n" +
                "            border-radius: 30px;\n" +
                "            -webkit-border-radius: 30px;\n" +
                "            -moz-border-radius: 30px;\n" +
                "            -o-border-radius: 30px;\n" +
                "            -ms-border-radius: 30px;\n" +
                "            padding-left: 30px;\n" +
                "            padding-right: 30px;\n" +
                "        }\n" +
                "\n" +
                "        .hero .cta .btn.btn-link {\n" +
                "            color: #fff;\n" +
                "        }\n" +
                "\n" +
                "        .hero .cta .btn.btn-link i {\n" +
                "            margin-right: 5px;\n" +
                "        }\n" +
                "\n" +
                "        .hero .cta .link {\n" +
                "            margin-top: 15px;\n" +
                "        }\n" +
                "\n" +
                "        .hero .cta .link a {\n" +
                "            color: #fff;\n" +
                "            font-size: 12px;\n" +
                "            text-decoration: underline;\n" +
                "            text-transform: none;\n" +
                "            color: #999;\n" +
                "            font-weight: 600;\n" +
                "            letter-spacing: .3px;\n" +
                "        }\n" +
                "\n" +
                "        /*section*/\n" +
                "\n" +
                "        section {\n" +
                "            position: relative;\n" +
                "        }\n" +
                "\n" +
                "        section.bg-grey {\n" +
                "            background-color: #f9f9f9;\n" +
                "        }\n" +
                "\n" +
                "        section.bg-reverse {\n" +
                "            background-color: #000;\n" +
                "        }\n" +
                "\n" +
                "        section.bg-overlay {\n" +
                "            background-color: rgba(0, 0, 0, 0.85);\n" +
                "        }\n" +
                "\n" +
                "        section.padding {\n" +
                "            padding: 100px 0;\n" +
                "        }\n" +
                "\n" +
                "        section#blog {\n" +
                "            padding-bottom: 70px;\n" +
                "        }\n" +
                "\n" +
                "        section .section-title {\n" +
                "            font-size: 34px;\n" +
                "        }\n" +
                "\n" +
                "        section .section-lead {\n" +
                "            font-size: 18px;\n" +
                "            font-weight: 200;\n" +
                "            margin-top: 15px;\n" +
                "        }\n" +
                "\n" +
                "        section .section-body {\n" +
                "            margin-top: 60px;\n" +
                "        }\n" +
                "\n" +
                "        section.callout {\n" +
                "            padding: 50px 0;\n" +
                "        }\n" +
                "\n" +
                "        section.callout .cta {\n" +
                "            text-align: right;\n" +
                "        }\n" +
                "\n" +
                "        section.callout .cta .btn {\n" +
                "            padding: 15px 35px;\n" +
                "            text-transform: uppercase;\n" +
                "            font-weight: 800;\n" +
                "            letter-spacing: 2px;\n" +
                "            border-radius: 0;\n" +
                "            -webkit-border-radius: 0;\n" +
                "            -o-border-radius: 0;\n" +
                "            -ms-border-radius: 0;\n" +
                "            -moz-border-radius: 0;\n" +
                "            border-width: 2px;\n" +
                "            border-color: #000;\n" +
                "            color: #000;\n" +
                "        }\n" +
                "\n" +
                "        section.callout .cta .btn:hover {\n" +
                "            background-color: #000;\n" +
                "            color: #fff;\n" +
                "        }\n" +
                "\n" +
                "        section.callout h3 {\n" +
                "            margin: 0;\n" +
                "        }\n" +
                "\n" +
                "        /*list*/\n" +
                "\n" +
                "        .list-item {\n" +
                "            display: flex;\n" +
                "            display: -webkit-flex;\n" +
                "            width: 100%;\n" +
                "        }\n" +
                "\n" +
                "        .list-item.no-spacing {\n" +
                "            padding-bottom: 0;\n" +
                "        }\n" +
                "\n" +
                "        .list-item .icon,\n" +
                "        .list-item .desc {\n" +
                "            flex: 1;\n" +
                "            -webkit-flex: 1;\n" +
                "        }\n" +
                "\n" +
                "        .list-item .icon {\n" +
                "            flex: 0 0 65px;\n" +
                "            -webkit-flex: 0 0 65px;\n" +
                "            font-size: 45px;\n" +
                "            line-height: 0;\n" +
                "            color: #ccc;\n" +
                "        }\n" +
                "\n" +
                "        .list-item .desc h2 {\n" +
                "            font-size: 16px;\n" +
                "            text-transform: uppercase;\n" +
                "            font-weight: 800;\n" +
                "            letter-spacing: .5px;\n" +
                "            margin-bottom: 10px;\n" +
                "        }\n" +
                "\n" +
                "        .list-item .desc p {\n" +
                "            line-height: 28px;\n" +
                "            font-size: 16px;\n" +
                "            margin-bottom: 0;\n" +
                "        }\n" +
                "\n" +
                "        .list-item .desc .more {\n" +
                "            display: inline-block;\n" +
                "            margin-top: 10px;\n" +
                "        }\n" +
                "\n" +
                "        /*article*/\n" +
                "\n" +
                "        article.card {\n" +
                "            border: none;\n" +
                "            box-shadow: 0 0 40px rgba(0, 0, 0, .05);\n" +
                "            -webkit-box-shadow: 0 0 40px rgba(0, 0, 0, .05);\n" +
                "            -moz-box-shadow: 0 0 40px rgba(0, 0, 0, .05);\n" +
                "            -ms-box-shadow: 0 0 40px rgba(0, 0, 0, .05);\n" +
                "            -o-box-shadow: 0 0 40px rgba(0, 0, 0, .05);\n" +
                "            margin-bottom: 60px;\n" +
                "        }\n" +
                "\n" +
                "        article.card .card-img-top {\n" +
                "            height: 100%;\n" +
                "        }\n" +
                "\n" +
                "        article.card .card-title {\n" +
                "            font-size: 20px;\n" +
                "            line-height: 28px;\n" +
                "        }\n" +
                "\n" +
                "        article.card .card-title a {\n" +
                "            color: #000;\n" +
                "            text-decoration: none;\n" +
                "        }\n" +
                "\n" +
                "        article.card .card-title a:hover {\n" +
                "            opacity: .8;\n" +
                "        }\n" +
                "\n" +
                "        article.card .card-text {\n" +
                "            color: #666;\n" +
                "            line-height: 26px;\n" +
                "        }\n" +
                "\n" +
                "        article.card .card-subtitle {\n" +
                "            font-size: 14px;\n" +
                "            color: #666;\n" +
                "        }\n" +
                "\n" +
                "        article.card .card-subtitle a {\n" +
                "            color: #666;\n" +
                "            border-bottom: 1px dotted #666;\n" +
                "            text-decoration: none;\n" +
                "        }\n" +
                "\n" +
                "        article.card .card-more {\n" +
                "            text-transform: uppercase;\n" +
                "            font-weight: 800;\n" +
                "            text-transform: 2px;\n" +
                "            color: #000;\n" +
                "            display: inline-block;\n" +
                "            margin-top: 10px;\n" +
                "            font-size: 14px;\n" +
                "        }\n" +
                "\n" +
                "        article.card .card-more i {\n" +
                "            margin-left: 5px;\n" +
                "        }\n" +
                "\n" +
                "        /*subscribe*/\n" +
                "\n" +
                "        .subscribe {\n" +
                "            position: relative;\n" +
                "        }\n" +
                "\n" +
                "        .subscribe .form-control,\n" +
                "        .subscribe .btn {\n" +
                "            height: 45px;\n" +
                "        }\n" +
                "\n" +
                "        .subscribe .form-control {\n" +
                "            border-width: 2px;\n" +
                "            margin-right: 1px;\n" +
                "            border-color: transparent;\n" +
                "            box-shadow: 0 0 40px rgba(0, 0, 0, .05);\n" +
                "            -webkit-box-shadow: 0 0 40px rgba(0, 0, 0, .05);\n" +
                "            -moz-box-shadow: 0 0 40px rgba(0, 0, 0, .05);\n" +
                "            -o-box-shadow: 0 0 40px rgba(0, 0, 0, .05);\n" +
                "            padding: 30px 25px;\n" +
                "            padding-right: 130px;\n" +
                "            border-radius: 30px !important;\n" +
                "            -webkit-border-radius: 30px !important;\n" +
                "            -moz-border-radius: 30px !important;\n" +
                "            -o-border-radius: 30px !important;\n" +
                "            -ms-border-radius: 30px !important;\n" +
                "            display: inline-block;\n" +
                "            width: 100%;\n" +
                "        }\n" +
                "\n" +
                "        .subscribe .form-control:hover {\n" +
                "            border: 2px solid #ddd;\n" +
                "        }\n" +
                "\n" +
                "        .subscribe .form-control:focus {\n" +
                "            border-color: #0069d9;\n" +
                "        }\n" +
                "\n" +
                "        .subscribe .btn {\n" +
                "            padding-left: 20px;\n" +
                "            padding-right: 20px;\n" +
                "            position: absolute;\n" +
                "            right: 10px;\n" +
                "            top: 10px;\n" +
                "            border-radius: 30px;\n" +
                "            -webkit-border-radius: 30px;\n" +
                "            -moz-border-radius: 30px;\n" +
                "            -ms-border-radius: 30px;\n" +
                "            -o-border-radius: 30px;\n" +
                "            font-size: 14px;\n" +
                "            font-weight: 600;\n" +
                "            letter-spacing: .5px;\n" +
                "        }\n" +
                "\n" +
                "        /*projects*/\n" +
                "\n" +
                "        .projects-picture {\n" +
                "            width: 250px;\n" +
                "            margin: 0 auto;\n" +
                "        }\n" +
                "\n" +
                "        .projects-picture img {\n" +
                "            width: 100%;\n" +
                "        }\n" +
                "\n" +
                "        .projects-details {\n" +
                "            color: #fff;\n" +
                "        }\n" +
                "\n" +
                "        .projects-details .projects-badge {\n" +
                "            padding: 6px 14px;\n" +
                "            border: 2px solid #fff;\n" +
                "            color: #fff;\n" +
                "            text-transform: uppercase;\n" +
                "            font-size: 10px;\n" +
                "            font-weight: 800;\n" +
                "            letter-spacing: 2px;\n" +
                "            margin-bottom: 20px;\n" +
                "            display: inline-block;\n" +
                "        }\n" +
                "\n" +
                "        .projects-details .projects-title {\n" +
                "            line-height: 45px;\n" +
                "        }\n" +
                "\n" +
                "        .projects-details .projects-description {\n" +
                "            line-height: 28px;\n" +
                "            margin-top: 20px;\n" +
                "            color: #999;\n" +
                "        }\n" +
                "\n" +
                "        .projects-details .projects-cta {\n" +
                "            margin-top: 40px;\n" +
                "        }\n" +
                "\n" +
                "        .projects-details .projects-cta .btn-primary {\n" +
                "            background-color: #fff;\n" +
                "            border-radius: 0;\n" +
                "            -webkit-border-radius: 0;\n" +
                "            -moz-border-radius: 0;\n" +
                "            -ms-border-radius: 0;\n" +
                "            -o-border-radius: 0;\n" +
                "            color: #000;\n" +
                "            border-color: #fff;\n" +
                "            padding: 13px 20px;\n" +
                "            text-transform: uppercase;\n" +
                "            font-weight: 800;\n" +
                "        }\n" +
                "\n" +
                "        .projects-details .projects-cta .btn-primary:hover {\n" +
                "            background-color: transparent;\n" +
                "            color: #fff;\n" +
                "        }\n" +
                "\n" +
                "        .projects-details .projects-cta .btn-link {\n" +
                "            color: #999;\n" +
                "        }\n" +
                "\n" +
                "        /*contact*/\n" +
                "\n" +
                "        form.contact .form-control {\n" +
                "            margin-bottom: 5px;\n" +
                "            height: 50px;\n" +
                "            padding: 15px;\n" +
                "            border-color: transparent;\n" +
                "            box-shadow: 0 0 10px rgba(0, 0, 0, .01);\n" +
                "            -webkit-box-shadow: 0 0 10px rgba(0, 0, 0, .01);\n" +
                "            -moz-box-shadow: 0 0 10px rgba(0, 0, 0, .01);\n" +
                "            -o-box-shadow: 0 0 10px rgba(0, 0, 0, .01);\n" +
                "            -ms-box-shadow: 0 0 10px rgba(0, 0, 0, .01);\n" +
                "            border-radius: 0;\n" +
                "            -webkit-border-radius: 0;\n" +
                "            -moz-border-radius: 0;\n" +
                "            -o-border-radius: 0;\n" +
                "            -ms-border-radius: 0;\n" +
                "            border-width: 2px;\n" +
                "        }\n" +
                "\n" +
                "        form.contact .form-control:focus {\n" +
                "            border: 2px solid #000;\n" +
                "        }\n" +
                "\n" +
                "        form.contact textarea.form-control {\n" +
                "            height: 220px;\n" +
                "        }\n" +
                "\n" +
                "        form.contact .btn-primary {\n" +
                "            padding: 15px 20px;\n" +
                "            text-transform: uppercase;\n" +
                "            font-weight: 600;\n" +
                "            letter-spacing: 2px;\n" +
                "            border-radius: 0;\n" +
                "            -webkit-border-radius: 0;\n" +
                "            -moz-border-radius: 0;\n" +
                "            -ms-border-radius: 0;\n" +
                "            -o-border-radius: 0;\n" +
                "            font-size: 14px;\n" +
                "            cursor: pointer;\n" +
                "            border-color: #000;\n" +
                "            color: #fff;\n" +
                "            background-color: #000;\n" +
                "            border-width: 2px;\n" +
                "        }\n" +
                "\n" +
                "        form.contact .btn-primary:hover {\n" +
                "            background-color: transparent;\n" +
                "            color: #000;\n" +
                "        }\n" +
                "\n" +
                "        .contact-text {\n" +
                "            line-height: 28px;\n" +
                "        }\n" +
                "\n" +
                "        .contact-icon {\n" +
                "            margin: 0;\n" +
                "            margin-bottom: 30px;\n" +
                "            padding: 0;\n" +
                "        }\n" +
                "\n" +
                "        .contact-icon li {\n" +
                "            display: inline-block;\n" +
                "            width: 100%;\n" +
                "            margin-bottom: 7px;\n" +
                "        }\n" +
                "\n" +
                "        .contact-icon i {\n" +
                "            font-size: 26px;\n" +
                "            width: 40px;\n" +
                "            float: left;\n" +
                "        }\n" +
                "\n" +
                "        .contact-icon div {\n" +
                "            margin-left: 35px;\n" +
                "        }\n" +
                "\n" +
                "        .btn-primary,\n" +
                "        .btn-primary:hover,\n" +
                "        .btn-primary:active,\n" +
                "        .btn-primary:visited {\n" +
                "            background-color: #ff7f0e !important;\n" +
                "        }\n" +
                "\n" +
                "        /*footer*/\n" +
                "\n" +
                "        footer {\n" +
                "            padding: 80px 0 60px 0;\n" +
                "            text-align: center;\n" +
                "            background-color: #000;\n" +
                "            color: #fff;\n" +
                "        }\n" +
                "\n" +
                "        footer figure {\n" +
                "            width: 120px;\n" +
                "            margin: 0 auto;\n" +
                "            margin-bottom: 30px;\n" +
                "        }\n" +
                "\n" +
                "        footer figure img {\n" +
                "            width: 100%;\n" +
                "        }\n" +
                "\n" +
                "        footer p {\n" +
                "            font-weight: 600;\n" +
                "            letter-spacing: 1.5px;\n" +
                "            font-size: 12px;\n" +
                "            color: #777;\n" +
                "            margin-bottom: 10px;\n" +
                "            text-transform: uppercase;\n" +
                "        }\n" +
                "\n" +
                "        footer i {\n" +
                "            color: #ff0000;\n" +
                "        }\n" +
                "\n" +
                "        @media screen and (max-width: 768px) {\n" +
                "            .hero .text {\n" +
                "                left: 20px;\n" +
                "                right: 20px;\n" +
                "            }\n" +
                "            .navbar.main-navbar .navbar-collapse {\n" +
                "                margin-top: 20px;\n" +
                "                margin-bottom: 20px;\n" +
                "            }\n" +
                "            .navbar.main-navbar .navbar-nav .nav-item a {\n" +
                "                display: inline-block;\n" +
                "                padding: 10px 0;\n" +
                "            }\n" +
                "            .navbar.main-navbar .navbar-nav .nav-item a:after {\n" +
                "                display: none;\n" +
                "            }\n" +
                "            .navbar.main-navbar .form-inline {\n" +
                "                margin-left: 0;\n" +
                "            }\n" +
                "        }\n" +
                "\n" +
                "        @media screen and (max-width: 576px) {\n" +
                "            .hero .text h1 {\n" +
                "                font-size: 34px;\n" +
                "            }\n" +
                "            .hero .text p.lead {\n" +
                "                line-height: normal;\n" +
                "            }\n" +
                "            .projects-picture {\n" +
                "                margin-bottom: 40px;\n" +
                "            }\n" +
                "            .maps {\n" +
                "                margin-bottom: 40px;\n" +
                "                width: 100%;\n" +
                "                height: 250px;\n" +
                "            }\n" +
                "            section.callout .text {\n" +
                "                text-align: center;\n" +
                "                margin-bottom: 20px;\n" +
                "            }\n" +
                "            section.callout .cta {\n" +
                "                text-align: center;\n" +
                "            }\n" +
                "            .row.col-spacing {\n" +
                "                margin-left: -15px;\n" +
                "                margin-right: -15px;\n" +
                "            }\n" +
                "            .row.col-spacing [class^=\"col-\"] {\n" +
                "                padding-left: 15px;\n" +
                "                padding-right: 15px;\n" +
                "            }\n" +
                "            .list-item {\n" +
                "                padding-bottom: 40px;\n" +
                "            }\n" +
                "        }\n" +
                "\n" +
                "        @media screen and (max-width: 320px) {\n" +
                "            .article-read .article-read-inner {\n" +
                "                width: 80%;\n" +
                "            }\n" +
                "        }\n" +
                "\n" +
                "        #herovideo{\n" +
                "            width: 100%;\n" +
                "            margin: 0 auto;\n" +
                "            overflow: hidden;\n" +
                "            padding: 10px 0;\n" +
                "            align-items: center;\n" +
                "            justify-content: center;\n" +
                "            display: flex; flex-direction: column;\n" +
                "            float: none;\n" +
                "        }\n" +
                "\n" +
                "        .vertical-center {\n" +
                "            min-height: 100%; \n" +
                "            min-height: 100vh;\n" +
                "        }\n" +
                "\n" +
                "        video{\n" +
                "            width: 100% !important;\n" +
                "            height: auto !important;\n" +
                "        }\n" +
                "\n" +
                "        .titletext{\n" +
                "            font-weight: bold;\n" +
                "        }\n" +
                "        .padding{\n" +
                "            padding: 15px;\n" +
                "        }\n" +
                "    </style>\n" +
                "\n" +
                "</head>\n" +
                "\n" +
                "<body>");
        // The returned text ends inside an open body element with no closing body or html tag. It
        // is only valid HTML after getHomeContent and getFooter have been appended.
        return builder.toString();
    }

    /**
     * Produces the waiting page's body fragment. backgroundUrl goes into the data-bg attribute,
     * and the footer script later turns it into the section's fixed, centred background image.
     * message is shown as the large heading. Both are concatenated as given, so they must already
     * be fit for an HTML attribute value and element text respectively, for example free of a raw
     * double quote in backgroundUrl. A null argument becomes the four letters null through Java
     * string concatenation. For example, message null renders the heading as null, and
     * backgroundUrl null makes the script request an image at the relative path null.
     */
    public static String getHomeContent(String backgroundUrl, String message) {
        // The fragment opens the hero section and a div with class text, then closes the heading
        // and the cta div but leaves the text div and the section open. getFooter begins with
        // exactly the closing div and closing section tags, so adding or removing an unclosed
        // element here means changing the footer to match. The cta anchor has no href; it is a
        // styled label showing the waiting state rather than a link. The bg-overlay class plus the
        // overlay the script prepends give the darkened background.
        return "\t<section class=\"hero bg-overlay\" id=\"hero\"\n" +
                "\t data-bg=\"" + backgroundUrl + "\">\n" +
                "\t\t<div class=\"text py-5\">\n" +
                "\t\t\t<p class=\"lead\">Envia contenido desde tu movil con DixMax y reproducelo aqui</p>\n" +
                "\t\t\t<h1>\n" +
                "\t\t\t\t<span class=\"\">" + message + "</span>\n" +
                "\t\t\t</h1>\n" +
                "\t\t\t<h1></h1>\n" +
                "\t\t\t<div class=\"cta\">\n" +
                "\t\t\t\t<a class=\"btn btn-primary\">Esperando video...</a>\n" +
                "\t\t\t</div>\n" +
                "\t\t\t<p></p>";
    }

    /**
     * Returns the opening of the playback page and must be followed by getVideoContent and then
     * getFooter. It matches getHeaderHome except for two differences. The title reads as the
     * playing state rather than the waiting state. Its video rule sets object-fit fill on videos
     * with a poster, instead of forcing full width and automatic height. Because the footer's
     * error handler compares document.title with the waiting-page title, a playback page built
     * from this header is not reloaded when a poll fails at the network level, so the video keeps
     * playing while the polled address is unreachable.
     */
    public static String getHeaderVideo() {
        // As in getHeaderHome, the single append of an all-literal expression means each call
        // yields the same constant text in a new String.
        StringBuilder builder = new StringBuilder();
        // Loads the same libraries with the same integrity checks as the waiting page and the same
        // hero, overlay, navbar, card and footer styles. #herovideo is a centred flex column, and
        // .vertical-center gives it at least the viewport height. The two closing CSS rules here
        // are joined to the closing style tag without a newline, which browsers parse the same
        // way. The title inside this literal is one of the strings a polling page can read from
        // this document through its title tag.
        builder.append("<!DOCTYPE html>\n" +
                "<html lang=\"es\">\n" +
                "\n" +
                "<head><title>DixMax Web - Reproduciendo</title>\n" +
                "    <meta charset=\"utf-8\">\n" +
                "    <meta name=\"viewport\" content=\"width=device-width,initial-scale=1\">\n" +
                "    <link rel=\"shortcut icon\" type=\"image/png\" href=\"https://firebasestorage.googleapis.com/v0/b/YOUR_PROJECT_ID.appspot.com/o/logo.png?alt=media&token=YOUR_DOWNLOAD_TOKEN\"\n" +
                "    />\n" +
                "    <link rel=\"stylesheet\" href=\"https://maxcdn.bootstrapcdn.com/bootstrap/4.0.0/css/bootstrap.min.css\" integrity=\"sha384-Gn5384xqQ1aoWXA+058RXPxPg6fy4IWvTNh0E263XmFcJlSAwiGgFAW/dAiS6JXm\"\n" +
                "        crossorigin=\"anonymous\">\n" +
                "    <script src=\"https://maxcdn.bootstrapcdn.com/bootstrap/4.0.0/js/bootstrap.min.js\" integrity=\"sha384-JZR6Spejh4U02d8jOt6vLEHfe/JQGiRRSQQxSfFWpi1MquVdAyjUar5+76PVCmYl\"\n" +
                "        crossorigin=\"anonymous\"></script>\n" +
                "    <script src=\"https://ajax.googleapis.com/ajax/libs/jquery/3.3.1/jquery.min.js\"></script>\n" +
                "\n" +
                "    <link href=\"http://vjs.zencdn.net/6.6.3/video-js.css\" rel=\"stylesheet\">\n" +
                "\n" +
                "    <!-- If you'd like to support IE8 -->\n" +
                "    <script src=\"http://vjs.zencdn.net/ie8/1.1.2/videojs-ie8.min.js\"></script>\n" +
                "\n" +
                "    <style media=\"screen\" type=\"text/css\">\n" +
                "        /*reset*/\n" +
                "\n" +
                "        html,\n" +
                "        body {\n" +
                "            height: 100% !important;\n" +
                "        }\n" +
                "\n" +
                "        .main-loading {\n" +
                "            position: fixed;\n" +
                "            top: 50%;\n" +
                "            left: 50%;\n" +
                "            transform: translate(-50%, -50%);\n" +
                "            -webkit-transform: translate(-50%, -50%);\n" +
                "            -o-transform: translate(-50%, -50%);\n" +
                "            -moz-transform: translate(-50%, -50%);\n" +
                "            -ms-transform: translate(-50%, -50%);\n" +
                "            background-color: #fff;\n" +
                "            border-radius: 5px;\n" +
                "            -webkit-border-radius: 5px;\n" +
                "            -moz-border-radius: 5px;\n" +
                "            -o-border-radius: 5px;\n" +
                "            -ms-border-radius: 5px;\n" +
                "            background-image: url('../img/spinner.svg');\n" +
                "            background-size: 100%;\n" +
                "            width: 80px;\n" +
                "            height: 80px;\n" +
                "            box-shadow: 0 0 40px rgba(0, 0, 0, 0.05);\n" +
                "            -webkit-box-shadow: 0 0 40px rgba(0, 0, 0, 0.05);\n" +
                "            -moz-box-shadow: 0 0 40px rgba(0, 0, 0, 0.05);\n" +
                "            -ms-box-shadow: 0 0 40px rgba(0, 0, 0, 0.05);\n" +
                "            -o-box-shadow: 0 0 40px rgba(0, 0, 0, 0.05);\n" +
                "            z-index: 999999;\n" +
                "        }\n" +
                "\n" +
                "        .navbar-toggler {\n" +
                "            border-color: #fff;\n" +
                "            color: #fff;\n" +
                "        }\n" +
                "\n" +
                "        .navbar-toggler i {\n" +
                "            font-size: 30px;\n" +
                "        }\n" +
                "\n" +
                "        .row.col-spacing {\n" +
                "            margin-left: -25px;\n" +
                "            margin-right: -25px;\n" +
                "        }\n" +
                "\n" +
                "        .row.col-spacing [class^=\"col-\"] {\n" +
                "            padding-left: 25px;\n" +
                "            padding-right: 25px;\n" +
                "        }\n" +
                "\n" +
                "        .overlay {\n" +
                "            background-color: #000;\n" +
                "            opacity: .85;\n" +
                "            position: absolute;\n" +
                "            top: 0;\n" +
                "            left: 0;\n" +
                "            width: 100%;\n" +
                "            height: 100%;\n" +
                "        }\n" +
                "\n" +
                "        /*article read*/\n" +
                "\n" +
                "        .article-read {\n" +
                "            display: none;\n" +
                "            position: fixed;\n" +
                "            top: 0;\n" +
                "            left: 0;\n" +
                "            width: 100%;\n" +
                "            height: 100%;\n" +
                "            background-color: #fff;\n" +
                "            padding: 20px;\n" +
                "            z-index: 99999;\n" +
                "            overflow: auto;\n" +
                "        }\n" +
                "\n" +
                "        .article-read .article-read-inner {\n" +
                "            position: absolute;\n" +
                "            left: 50%;\n" +
                "            transform: translate(-50%, 0);\n" +
                "            -moz-transform: translate(-50%, 0);\n" +
                "            -webkit-transform: translate(-50%, 0);\n" +
                "            -ms-transform: translate(-50%, 0);\n" +
                "            -o-transform: translate(-50%, 0);\n" +
                "            padding: 50px 0 100px 0;\n" +
                "            width: 70%;\n" +
                "        }\n" +
                "\n" +
                "        .article-read .article-back {\n" +
                "            margin-bottom: 30px;\n" +
                "        }\n" +
                "\n" +
                "        .article-read .article-back .btn {\n" +
                "            border-color: #999;\n" +
                "            color: #999;\n" +
                "            text-transform: uppercase;\n" +
                "            font-weight: 800;\n" +
                "            border-radius: 30px;\n" +
                "            -webkit-border-radius: 30px;\n" +
                "            -moz-border-radius: 30px;\n" +
                "            -ms-border-radius: 30px;\n" +
                "            -o-border-radius: 30px;\n" +
                "            padding: 10px 25px;\n" +
                "            cursor: pointer;\n" +
                "            font-size: 14px;\n" +
                "        }\n" +
                "\n" +
                "        .article-read .article-back .btn i {\n" +
                "            margin-right: 5px;\n" +
                "        }\n" +
                "\n" +
                "        .article-read .article-back .btn:hover {\n" +
                "            background-color: #000;\n" +
                "            color: #fff;\n" +
                "        }\n" +
                "\n" +
                "        .article-read .article-title {\n" +
                "            font-size: 30px;\n" +
                "            font-weight: 800;\n" +
                "        }\n" +
                "\n" +
                "        .article-read .article-metas {\n" +
                "            display: inline-block;\n" +
                "            width: 100%;\n" +
                "            margin-bottom: 10px;\n" +
                "        }\n" +
                "\n" +
                "        .article-read .article-metas .meta {\n" +
                "            float: left;\n" +
                "            padding-right: 15px;\n" +
                "            font-size: 12px;\n" +
                "            text-transform: uppercase;\n" +
                "            color: #999;\n" +
                "            letter-spacing: 1px;\n" +
                "        }\n" +
                "\n" +
                "        .article-read .article-picture {\n" +
                "            width: 100%;\n" +
                "            margin-bottom: 20px;\n" +
                "        }\n" +
                "\n" +
                "        .article-read .article-picture img {\n" +
                "            width: 100%;\n" +
                "        }\n" +
                "\n" +
                "        .article-read .article-content {\n" +
                "            line-height: 28px;\n" +
                "        }\n" +
                "\n" +
                "        /*navbar*/\n" +
                "\n" +
                "        .navbar.main-navbar {\n" +
                "            position: fixed;\n" +
                "            width: 100%;\n" +
                "            padding-top: 25px;\n" +
                "            padding-bottom: 25px;\n" +
                "            z-index: 1;\n" +
                "        }\n" +
                "\n" +
                "        .navbar.main-navbar.bg-dark {\n" +
                "            background-color: #000 !important;\n" +
                "        }\n" +
                "\n" +
                "        .navbar.main-navbar .navbar-brand {\n" +
                "            width: 110px;\n" +
                "            padding: 0;\n" +
                "            line-height: 0;\n" +
                "        }\n" +
                "\n" +
                "        .navbar.main-navbar .navbar-brand img {\n" +
                "            width: 100%;\n" +
                "        }\n" +
                "\n" +
                "        .navbar.main-navbar .nav-link {\n" +
                "            color: #fff;\n" +
                "            padding: 0 20px;\n" +
                "            font-size: 14px;\n" +
                "            letter-spacing: 1px;\n" +
                "            color: rgba(255, 255, 255, .75);\n" +
                "            position: relative;\n" +
                "            transition: all .5s;\n" +
                "            -webkit-transition: all .5s;\n" +
                "            -o-transition: all .5s;\n" +
                "            -ms-transition: all .5s;\n" +
                "        }\n" +
                "\n" +
                "        .navbar.main-navbar .nav-link:after {\n" +
                "            content: ' ';\n" +
                "            position: absolute;\n" +
                "            bottom: -10px;\n" +
                "            left: 50%;\n" +
                "            transform: translateX(-50%);\n" +
                "            -moz-transform: translateX(-50%);\n" +
                "            -webkit-transform: translateX(-50%);\n" +
                "            -o-transform: translateX(-50%);\n" +
                "            -ms-transform: translateX(-50%);\n" +
                "            height: 2px;\n" +
                "            width: 0;\n" +
                "            background-color: #fff;\n" +
                "            transition: all .5s;\n" +
                "            -webkit-transition: all .5s;\n" +
                "            -o-transition: all .5s;\n" +
                "            -ms-transition: all .5s;\n" +
                "        }\n" +
                "\n" +
                "        .navbar.main-navbar .nav-link:hover {\n" +
                "            color: #fff;\n" +
                "        }\n" +
                "\n" +
                "        .navbar.main-navbar .nav-link:hover:after {\n" +
                "            width: 20px;\n" +
                "        }\n" +
                "\n" +
                "        .navbar.main-navbar .nav-item.active .nav-link {\n" +
                "            color: #fff;\n" +
                "        }\n" +
                "\n" +
                "        .navbar.main-navbar .nav-item.active .nav-link:after {\n" +
                "            width: 20px;\n" +
                "        }\n" +
                "\n" +
                "        .navbar.main-navbar .form-inline {\n" +
                "            margin-left: 15px;\n" +
                "        }\n" +
                "\n" +
                "        .navbar.main-navbar .form-inline .btn {\n" +
                "            border-radius: 30px;\n" +
                "            -webkit-border-radius: 30px;\n" +
                "            -moz-border-radius: 30px;\n" +
                "            -ms-border-radius: 30px;\n" +
                "            -o-border-radius: 30px;\n" +
                "            border-width: 2px;\n" +
                "            padding-left: 20px;\n" +
                "            padding-right: 20px;\n" +
                "            font-size: 14px;\n" +
                "            letter-spacing: 1px;\n" +
                "            background-color: transparent;\n" +
                "            border-color: #fff;\n" +
                "        }\n" +
                "\n" +
                "        .navbar.main-navbar .form-inline .btn:hover {\n" +
                "            background-color: #fff;\n" +
                "            color: #000;\n" +
                "            opacity: 1;\n" +
                "        }\n" +
                "\n" +
                "        /*hero*/\n" +
                "\n" +
                "        .hero {\n" +
                "            height: 100%;\n" +
                "            color: #fff;\n" +
                "            position: relative;\n" +
                "        }\n" +
                "\n" +
                "        .hero .text {\n" +
                "            position: absolute;\n" +
                "            top: 60%;\n" +
                "            left: 300px;\n" +
                "            right: 300px;\n" +
                "            transform: translateY(-60%);\n" +
                "            -webkit-transform: translateY(-60%);\n" +
                "            -moz-transform: translateY(-60%);\n" +
                "            -o-transform: translateY(-60%);\n" +
                "            -ms-transform: translateY(-60%);\n" +
                "            z-index: 1;\n" +
                "            text-align: center;\n" +
                "        }\n" +
                "\n" +
                "        .btn {\n" +
                "            border: 0px solid transparent;\n" +
                "        }\n" +
                "\n" +
                "        .hero .text h1 {\n" +
                "            margin: 0;\n" +
                "            font-size: 64px;\n" +
                "            font-weight: 300;\n" +
                "            letter-spacing: .5px;\n" +
                "            line-height: 1.3em;\n" +
                "        }\n" +
                "\n" +
                "        .hero .text h1 .bold {\n" +
                "            font-weight: 600;\n" +
                "        }\n" +
                "\n" +
                "        .hero .text p.lead {\n" +
                "            margin-bottom: 20px;\n" +
                "            text-transform: uppercase;\n" +
                "            letter-spacing: 1.5px;\n" +
                "            line-height: 0;\n" +
                "            font-size: 16px;\n" +
                "        }\n" +
                "\n" +
                "        .hero .cta {\n" +
                "            margin-top: 40px;\n" +
                "        }\n" +
                "\n" +
                "        .hero .cta .btn {\n" +
                "            padding: 15px 20px;\n" +
                "            text-transform: uppercase;\n" +
                "            font-size: 12px;\n" +
                "            letter-spacing: 1.3px;\n" +
                "            font-weight: 600;\n" +
                "        }\n" +
                "\n" +
                "        .hero .cta .btn.btn-primary {\n" +
                "            border-radius: 30px;\n" +
                "            -webkit-border-radius: 30px;\n" +
                "            -moz-border-radius: 30px;\n" +
                "            -o-border-radius: 30px;\n" +
                "            -ms-border-radius: 30px;\n" +
                "            padding-left: 30px;\n" +
                "            padding-right: 30px;\n" +
                "        }\n" +
                "\n" +
                "        .hero .cta .btn.btn-link {\n" +
                "            color: #fff;\n" +
                "        }\n" +
                "\n" +
                "        .hero .cta .btn.btn-link i {\n" +
                "            margin-right: 5px;\n" +
                "        }\n" +
                "\n" +
                "        .hero .cta .link {\n" +
                "            margin-top: 15px;\n" +
                "        }\n" +
                "\n" +
                "        .hero .cta .link a {\n" +
                "            color: #fff;\n" +
                "            font-size: 12px;\n" +
                "            text-decoration: underline;\n" +
                "            text-transform: none;\n" +
                "            color: #999;\n" +
                "            font-weight: 600;\n" +
                "            letter-spacing: .3px;\n" +
                "        }\n" +
                "\n" +
                "        /*section*/\n" +
                "\n" +
                "        section {\n" +
                "            position: relative;\n" +
                "        }\n" +
                "\n" +
                "        section.bg-grey {\n" +
                "            background-color: #f9f9f9;\n" +
                "        }\n" +
                "\n" +
                "        section.bg-reverse {\n" +
                "            background-color: #000;\n" +
                "        }\n" +
                "\n" +
                "        section.bg-overlay {\n" +
                "            background-color: rgba(0, 0, 0, 0.85);\n" +
                "        }\n" +
                "\n" +
                "        section.padding {\n" +
                "            padding: 100px 0;\n" +
                "        }\n" +
                "\n" +
                "        section#blog {\n" +
                "            padding-bottom: 70px;\n" +
                "        }\n" +
                "\n" +
                "        section .section-title {\n" +
                "            font-size: 34px;\n" +
                "        }\n" +
                "\n" +
                "        section .section-lead {\n" +
                "            font-size: 18px;\n" +
                "            font-weight: 200;\n" +
                "            margin-top: 15px;\n" +
                "        }\n" +
                "\n" +
                "        section .section-body {\n" +
                "            margin-top: 60px;\n" +
                "        }\n" +
                "\n" +
                "        section.callout {\n" +
                "            padding: 50px 0;\n" +
                "        }\n" +
                "\n" +
                "        section.callout .cta {\n" +
                "            text-align: right;\n" +
                "        }\n" +
                "\n" +
                "        section.callout .cta .btn {\n" +
                "            padding: 15px 35px;\n" +
                "            text-transform: uppercase;\n" +
                "            font-weight: 800;\n" +
                "            letter-spacing: 2px;\n" +
                "            border-radius: 0;\n" +
                "            -webkit-border-radius: 0;\n" +
                "            -o-border-radius: 0;\n" +
                "            -ms-border-radius: 0;\n" +
                "            -moz-border-radius: 0;\n" +
                "            border-width: 2px;\n" +
                "            border-color: #000;\n" +
                "            color: #000;\n" +
                "        }\n" +
                "\n" +
                "        section.callout .cta .btn:hover {\n" +
                "            background-color: #000;\n" +
                "            color: #fff;\n" +
                "        }\n" +
                "\n" +
                "        section.callout h3 {\n" +
                "            margin: 0;\n" +
                "        }\n" +
                "\n" +
                "        /*list*/\n" +
                "\n" +
                "        .list-item {\n" +
                "            display: flex;\n" +
                "            display: -webkit-flex;\n" +
                "            width: 100%;\n" +
                "        }\n" +
                "\n" +
                "        .list-item.no-spacing {\n" +
                "            padding-bottom: 0;\n" +
                "        }\n" +
                "\n" +
                "        .list-item .icon,\n" +
                "        .list-item .desc {\n" +
                "            flex: 1;\n" +
                "            -webkit-flex: 1;\n" +
                "        }\n" +
                "\n" +
                "        .list-item .icon {\n" +
                "            flex: 0 0 65px;\n" +
                "            -webkit-flex: 0 0 65px;\n" +
                "            font-size: 45px;\n" +
                "            line-height: 0;\n" +
                "            color: #ccc;\n" +
                "        }\n" +
                "\n" +
                "        .list-item .desc h2 {\n" +
                "            font-size: 16px;\n" +
                "            text-transform: uppercase;\n" +
                "            font-weight: 800;\n" +
                "            letter-spacing: .5px;\n" +
                "            margin-bottom: 10px;\n" +
                "        }\n" +
                "\n" +
                "        .list-item .desc p {\n" +
                "            line-height: 28px;\n" +
                "            font-size: 16px;\n" +
                "            margin-bottom: 0;\n" +
                "        }\n" +
                "\n" +
                "        .list-item .desc .more {\n" +
                "            display: inline-block;\n" +
                "            margin-top: 10px;\n" +
                "        }\n" +
                "\n" +
                "        /*article*/\n" +
                "\n" +
                "        article.card {\n" +
                "            border: none;\n" +
                "            box-shadow: 0 0 40px rgba(0, 0, 0, .05);\n" +
                "            -webkit-box-shadow: 0 0 40px rgba(0, 0, 0, .05);\n" +
                "            -moz-box-shadow: 0 0 40px rgba(0, 0, 0, .05);\n" +
                "            -ms-box-shadow: 0 0 40px rgba(0, 0, 0, .05);\n" +
                "            -o-box-shadow: 0 0 40px rgba(0, 0, 0, .05);\n" +
                "            margin-bottom: 60px;\n" +
                "        }\n" +
                "\n" +
                "        article.card .card-img-top {\n" +
                "            height: 100%;\n" +
                "        }\n" +
                "\n" +
                "        article.card .card-title {\n" +
                "            font-size: 20px;\n" +
                "            line-height: 28px;\n" +
                "        }\n" +
                "\n" +
                "        article.card .card-title a {\n" +
                "            color: #000;\n" +
                "            text-decoration: none;\n" +
                "        }\n" +
                "\n" +
                "        article.card .card-title a:hover {\n" +
                "            opacity: .8;\n" +
                "        }\n" +
                "\n" +
                "        article.card .card-text {\n" +
                "            color: #666;\n" +
                "            line-height: 26px;\n" +
                "        }\n" +
                "\n" +
                "        article.card .card-subtitle {\n" +
                "            font-size: 14px;\n" +
                "            color: #666;\n" +
                "        }\n" +
                "\n" +
                "        article.card .card-subtitle a {\n" +
                "            color: #666;\n" +
                "            border-bottom: 1px dotted #666;\n" +
                "            text-decoration: none;\n" +
                "        }\n" +
                "\n" +
                "        article.card .card-more {\n" +
                "            text-transform: uppercase;\n" +
                "            font-weight: 800;\n" +
                "            text-transform: 2px;\n" +
                "            color: #000;\n" +
                "            display: inline-block;\n" +
                "            margin-top: 10px;\n" +
                "            font-size: 14px;\n" +
                "        }\n" +
                "\n" +
                "        article.card .card-more i {\n" +
                "            margin-left: 5px;\n" +
                "        }\n" +
                "\n" +
                "        /*subscribe*/\n" +
                "\n" +
                "        .subscribe {\n" +
                "            position: relative;\n" +
                "        }\n" +
                "\n" +
                "        .subscribe .form-control,\n" +
                "        .subscribe .btn {\n" +
                "            height: 45px;\n" +
                "        }\n" +
                "\n" +
                "        .subscribe .form-control {\n" +
                "            border-width: 2px;\n" +
                "            margin-right: 1px;\n" +
                "            border-color: transparent;\n" +
                "            box-shadow: 0 0 40px rgba(0, 0, 0, .05);\n" +
                "            -webkit-box-shadow: 0 0 40px rgba(0, 0, 0, .05);\n" +
                "            -moz-box-shadow: 0 0 40px rgba(0, 0, 0, .05);\n" +
                "            -o-box-shadow: 0 0 40px rgba(0, 0, 0, .05);\n" +
                "            padding: 30px 25px;\n" +
                "            padding-right: 130px;\n" +
                "            border-radius: 30px !important;\n" +
                "            -webkit-border-radius: 30px !important;\n" +
                "            -moz-border-radius: 30px !important;\n" +
                "            -o-border-radius: 30px !important;\n" +
                "            -ms-border-radius: 30px !important;\n" +
                "            display: inline-block;\n" +
                "            width: 100%;\n" +
                "        }\n" +
                "\n" +
                "        .subscribe .form-control:hover {\n" +
                "            border: 2px solid #ddd;\n" +
                "        }\n" +
                "\n" +
                "        .subscribe .form-control:focus {\n" +
                "            border-color: #0069d9;\n" +
                "        }\n" +
                "\n" +
                "        .subscribe .btn {\n" +
                "            padding-left: 20px;\n" +
                "            padding-right: 20px;\n" +
                "            position: absolute;\n" +
                "            right: 10px;\n" +
                "            top: 10px;\n" +
                "            border-radius: 30px;\n" +
                "            -webkit-border-radius: 30px;\n" +
                "            -moz-border-radius: 30px;\n" +
                "            -ms-border-radius: 30px;\n" +
                "            -o-border-radius: 30px;\n" +
                "            font-size: 14px;\n" +
                "            font-weight: 600;\n" +
                "            letter-spacing: .5px;\n" +
                "        }\n" +
                "\n" +
                "        /*projects*/\n" +
                "\n" +
                "        .projects-picture {\n" +
                "            width: 250px;\n" +
                "            margin: 0 auto;\n" +
                "        }\n" +
                "\n" +
                "        .projects-picture img {\n" +
                "            width: 100%;\n" +
                "        }\n" +
                "\n" +
                "        .projects-details {\n" +
                "            color: #fff;\n" +
                "        }\n" +
                "\n" +
                "        .projects-details .projects-badge {\n" +
                "            padding: 6px 14px;\n" +
                "            border: 2px solid #fff;\n" +
                "            color: #fff;\n" +
                "            text-transform: uppercase;\n" +
                "            font-size: 10px;\n" +
                "            font-weight: 800;\n" +
                "            letter-spacing: 2px;\n" +
                "            margin-bottom: 20px;\n" +
                "            display: inline-block;\n" +
                "        }\n" +
                "\n" +
                "        .projects-details .projects-title {\n" +
                "            line-height: 45px;\n" +
                "        }\n" +
                "\n" +
                "        .projects-details .projects-description {\n" +
                "            line-height: 28px;\n" +
                "            margin-top: 20px;\n" +
                "            color: #999;\n" +
                "        }\n" +
                "\n" +
                "        .projects-details .projects-cta {\n" +
                "            margin-top: 40px;\n" +
                "        }\n" +
                "\n" +
                "        .projects-details .projects-cta .btn-primary {\n" +
                "            background-color: #fff;\n" +
                "            border-radius: 0;\n" +
                "            -webkit-border-radius: 0;\n" +
                "            -moz-border-radius: 0;\n" +
                "            -ms-border-radius: 0;\n" +
                "            -o-border-radius: 0;\n" +
                "            color: #000;\n" +
                "            border-color: #fff;\n" +
                "            padding: 13px 20px;\n" +
                "            text-transform: uppercase;\n" +
                "            font-weight: 800;\n" +
                "        }\n" +
                "\n" +
                "        .projects-details .projects-cta .btn-primary:hover {\n" +
                "            background-color: transparent;\n" +
                "            color: #fff;\n" +
                "        }\n" +
                "\n" +
                "        .projects-details .projects-cta .btn-link {\n" +
                "            color: #999;\n" +
                "        }\n" +
                "\n" +
                "        /*contact*/\n" +
                "\n" +
                "        form.contact .form-control {\n" +
                "            margin-bottom: 5px;\n" +
                "            height: 50px;\n" +
                "            padding: 15px;\n" +
                "            border-color: transparent;\n" +
                "            box-shadow: 0 0 10px rgba(0, 0, 0, .01);\n" +
                "            -webkit-box-shadow: 0 0 10px rgba(0, 0, 0, .01);\n" +
                "            -moz-box-shadow: 0 0 10px rgba(0, 0, 0, .01);\n" +
                "            -o-box-shadow: 0 0 10px rgba(0, 0, 0, .01);\n" +
                "            -ms-box-shadow: 0 0 10px rgba(0, 0, 0, .01);\n" +
                "            border-radius: 0;\n" +
                "            -webkit-border-radius: 0;\n" +
                "            -moz-border-radius: 0;\n" +
                "            -o-border-radius: 0;\n" +
                "            -ms-border-radius: 0;\n" +
                "            border-width: 2px;\n" +
                "        }\n" +
                "\n" +
                "        form.contact .form-control:focus {\n" +
                "            border: 2px solid #000;\n" +
                "        }\n" +
                "\n" +
                "        form.contact textarea.form-control {\n" +
                "            height: 220px;\n" +
                "        }\n" +
                "\n" +
                "        form.contact .btn-primary {\n" +
                "            padding: 15px 20px;\n" +
                "            text-transform: uppercase;\n" +
                "            font-weight: 600;\n" +
                "            letter-spacing: 2px;\n" +
                "            border-radius: 0;\n" +
                "            -webkit-border-radius: 0;\n" +
                "            -moz-border-radius: 0;\n" +
                "            -ms-border-radius: 0;\n" +
                "            -o-border-radius: 0;\n" +
                "            font-size: 14px;\n" +
                "            cursor: pointer;\n" +
                "            border-color: #000;\n" +
                "            color: #fff;\n" +
                "            background-color: #000;\n" +
                "            border-width: 2px;\n" +
                "        }\n" +
                "\n" +
                "        form.contact .btn-primary:hover {\n" +
                "            background-color: transparent;\n" +
                "            color: #000;\n" +
                "        }\n" +
                "\n" +
                "        .contact-text {\n" +
                "            line-height: 28px;\n" +
                "        }\n" +
                "\n" +
                "        .contact-icon {\n" +
                "            margin: 0;\n" +
                "            margin-bottom: 30px;\n" +
                "            padding: 0;\n" +
                "        }\n" +
                "\n" +
                "        .contact-icon li {\n" +
                "            display: inline-block;\n" +
                "            width: 100%;\n" +
                "            margin-bottom: 7px;\n" +
                "        }\n" +
                "\n" +
                "        .contact-icon i {\n" +
                "            font-size: 26px;\n" +
                "            width: 40px;\n" +
                "            float: left;\n" +
                "        }\n" +
                "\n" +
                "        .contact-icon div {\n" +
                "            margin-left: 35px;\n" +
                "        }\n" +
                "\n" +
                "        .btn-primary,\n" +
                "        .btn-primary:hover,\n" +
                "        .btn-primary:active,\n" +
                "        .btn-primary:visited {\n" +
                "            background-color: #ff7f0e !important;\n" +
                "        }\n" +
                "\n" +
                "        /*footer*/\n" +
                "\n" +
                "        footer {\n" +
                "            padding: 80px 0 60px 0;\n" +
                "            text-align: center;\n" +
                "            background-color: #000;\n" +
                "            color: #fff;\n" +
                "        }\n" +
                "\n" +
                "        footer figure {\n" +
                "            width: 120px;\n" +
                "            margin: 0 auto;\n" +
                "            margin-bottom: 30px;\n" +
                "        }\n" +
                "\n" +
                "        footer figure img {\n" +
                "            width: 100%;\n" +
                "        }\n" +
                "\n" +
                "        footer p {\n" +
                "            font-weight: 600;\n" +
                "            letter-spacing: 1.5px;\n" +
                "            font-size: 12px;\n" +
                "            color: #777;\n" +
                "            margin-bottom: 10px;\n" +
                "            text-transform: uppercase;\n" +
                "        }\n" +
                "\n" +
                "        footer i {\n" +
                "            color: #ff0000;\n" +
                "        }\n" +
                "\n" +
                "        @media screen and (max-width: 768px) {\n" +
                "            .hero .text {\n" +
                "                left: 20px;\n" +
                "                right: 20px;\n" +
                "            }\n" +
                "            .navbar.main-navbar .navbar-collapse {\n" +
                "                margin-top: 20px;\n" +
                "                margin-bottom: 20px;\n" +
                "            }\n" +
                "            .navbar.main-navbar .navbar-nav .nav-item a {\n" +
                "                display: inline-block;\n" +
                "                padding: 10px 0;\n" +
                "            }\n" +
                "            .navbar.main-navbar .navbar-nav .nav-item a:after {\n" +
                "                display: none;\n" +
                "            }\n" +
                "            .navbar.main-navbar .form-inline {\n" +
                "                margin-left: 0;\n" +
                "            }\n" +
                "        }\n" +
                "\n" +
                "        @media screen and (max-width: 576px) {\n" +
                "            .hero .text h1 {\n" +
                "                font-size: 34px;\n" +
                "            }\n" +
                "            .hero .text p.lead {\n" +
                "                line-height: normal;\n" +
                "            }\n" +
                "            .projects-picture {\n" +
                "                margin-bottom: 40px;\n" +
                "            }\n" +
                "            .maps {\n" +
                "                margin-bottom: 40px;\n" +
                "                width: 100%;\n" +
                "                height: 250px;\n" +
                "            }\n" +
                "            section.callout .text {\n" +
                "                text-align: center;\n" +
                "                margin-bottom: 20px;\n" +
                "            }\n" +
                "            section.callout .cta {\n" +
                "                text-align: center;\n" +
                "            }\n" +
                "            .row.col-spacing {\n" +
                "                margin-left: -15px;\n" +
                "                margin-right: -15px;\n" +
                "            }\n" +
                "            .row.col-spacing [class^=\"col-\"] {\n" +
                "                padding-left: 15px;\n" +
                "                padding-right: 15px;\n" +
                "            }\n" +
                "            .list-item {\n" +
                "                padding-bottom: 40px;\n" +
                "            }\n" +
                "        }\n" +
                "\n" +
                "        @media screen and (max-width: 320px) {\n" +
                "            .article-read .article-read-inner {\n" +
                "                width: 80%;\n" +
                "            }\n" +
                "        }\n" +
                "\n" +
                "        #herovideo{\n" +
                "            width: 100%;\n" +
                "            margin: 0 auto;\n" +
                "            overflow: hidden;\n" +
                "            padding: 10px 0;\n" +
                "            align-items: center;\n" +
                "            justify-content: center;\n" +
                "            display: flex; flex-direction: column;\n" +
                "            float: none;\n" +
                "        }\n" +
                "\n" +
                "        .vertical-center {\n" +
                "            min-height: 100%; \n" +
                "            min-height: 100vh;\n" +
                "        }\n" +
                "\n" +
                "        video[poster]{\n" +
                "           object-fit: fill;\n" +
                "        }\n" +
                "\n" +
                "        .titletext{\n" +
                "            font-weight: bold;\n" +
                "        }\n" +
                "        .padding{\n" +
                "            padding: 15px;\n" +
                "        }" +
                "    </style>\n" +
                "\n" +
                "</head>\n" +
                "\n" +
                "<body>");
        // Like the waiting header, this ends inside an open body element and depends on the
        // content and footer builders to complete the document.
        return builder.toString();
    }

    /**
     * Produces the playback body fragment. backgroundUrl is used twice: as data-bg, which the
     * footer script turns into the page background, and as the video poster shown before playback.
     * url is used twice as well: as the single video source and as the href of the download link,
     * which opens in a new tab. title fills the h2 heading. Every value is concatenated as given
     * and must already be safe inside a double-quoted attribute or element text. A null becomes
     * the text null; for example, url null makes both the source and the link point at the
     * relative path null.
     */
    public static String getVideoContent(String backgroundUrl, String url, String title) {
        // The video element's id my-video is the id that getFooter passes to videojs(), so
        // renaming it here breaks the seek to the starting second. The data-setup attribute with
        // an empty object asks video.js to set the element up on its own with default options. The
        // source is always declared as video/mp4 whatever url points at. The download link is
        // given position relative and z-index 100 so it sits above the absolutely positioned
        // overlay that the footer script prepends into the section. The herovideo div and the
        // section are left open on purpose for getFooter to close.
        return "<section class=\"hero bg-overlay\" id=\"hero\" \n" +
                "    data-bg=\""+backgroundUrl+"\">\n" +
                "    \n" +
                "   \n" +
                "        <div id=\"herovideo\" class=\"row-fluid vertical-center\">\n" +
                "            <div class=\"row-fluid\">\n" +
                "                    <video id=\"my-video\" width=\"640\" height=\"360\" class=\"video-js vjs-default-skin vjs-big-play-centered\"\n" +
                "                    controls autoplay preload=\"auto\"  \n" +
                "                    poster=\""+backgroundUrl+"\"\n" +
                "                        data-setup=\"{}\">\n" +
                "                        <source src=\"" + url + "\" type=\"video/mp4\">\n" +
                "                    </video>  \n" +
                "            </div> \n" +
                "            <div class=\"row-fluid padding\">\n" +
                "                <p> </p>\n" +
                "                    <h2><span class=\"titletext\">"+title+"</span></h2>\n" +
                "<h4 class=\"titletext\" style=\"z-index:100;position:relative;text-align:center;\"> <a target=\"_blank\" style=\"color:white;text-decoration:none;\" href=\""+url+"\">DESCARGAR</a></h4>            </div> ";

    }

    // The page polls the given address every 3 seconds and reloads when the served title changes.
    public static String getFooter(String reference, String reloadTitle, long second) {
        return "\t\t</div>\n" +
                "\t</section>\n" +
                "\n" +
                "\n" +
                "\t<script>\n" +
                "\t\t$.fn.easeScroll = function (options) {\n" +
                "\n" +
                "\t\t}\n" +
                "\t</script>\n" +
                "\t<script>\n" +
                "\t\t$(function () {\n" +
                "\t\t\tlet loading = {\n" +
                "\t\t\t\tshow: function () {\n" +
                "\t\t\t\t\t$(\"body\").append(\"<div class='main-loading'></div>\");\n" +
                "\t\t\t\t},\n" +
                "\t\t\t\thide: function () {\n" +
                "\t\t\t\t\t$(\".main-loading\").remove();\n" +
                "\t\t\t\t}\n" +
                "\t\t\t}\n" +
                "\t\t\t$(\"body\").easeScroll();\n" +
                "\n" +
                "\t\t\t$(\"[data-bg]\").each(function () {\n" +
                "\t\t\t\tlet $this = $(this),\n" +
                "\t\t\t\t\t$bg = $this.attr(\"data-bg\");\n" +
                "\n" +
                "\t\t\t\t$this.css({\n" +
                "\t\t\t\t\tbackgroundImage: 'url(' + $bg + ')',\n" +
                "\t\t\t\t\tbackgroundPosition: 'center',\n" +
                "\t\t\t\t\tbackgroundAttachment: 'fixed',\n" +
                "\t\t\t\t\tbackgroundSize: 'center'\n" +
                "\t\t\t\t});\n" +
                "\t\t\t\t$this.prepend(\"<div class='overlay'></div>\");\n" +
                "\t\t\t});\n" +
                "\n" +
                "\t\t});\n" +
                "\t</script>\n" +
                "\t<script src=\"http://vjs.zencdn.net/6.6.3/video.js\"></script>\n" +
                "<script>\n" +
                "        var player = videojs('my-video');\n" +
                "        player.ready(function () {\n" +
                "            player.currentTime(" + second + ");\n" +
                "        });\n" +
                "    </script>" +
                "\t<script>\n" +
                "\t\tfunction loadXMLDoc() {\n" +
                "\t\t\tvar xmlhttp;\n" +
                "\t\t\tif (window.XMLHttpRequest) {\n" +
                "\t\t\t\txmlhttp = new XMLHttpRequest();\n" +
                "\t\t\t}\n" +
                "\t\t\telse {\n" +
                "\t\t\t\txmlhttp = new ActiveXObject(\"Microsoft.XMLHTTP\");\n" +
                "\t\t\t}\n" +
                "\t\t\txmlhttp.onreadystatechange = function () {\n" +
                "\t\t\t\tif (xmlhttp.readyState == 4 && xmlhttp.status == 200) {\n" +
                "\t\t\t\t\tvar str = xmlhttp.responseText; var res = str.split(\"<title>\")[1].split(\"</title>\")[0];\n" +
                "\t\t\t\t\tif (res === \"" + reloadTitle + "\") {\n" +
                "\t\t\t\t\t\tlocation.reload();\n" +
                "\t\t\t\t\t}\n" +
                "if (res === \"DixMax Web - Cerrando\") {location.reload();}" +
                "\t\t\t\t}\n" +
                "\t\t\t};  xmlhttp.onerror = function (e) {\n" +
                "                console.log(document.title);\n" +
                "                if(document.title == 'DixMax Web - Esperando enlace')\n" +
                "                  location.reload();\n" +
                "            };\n" +
                "\t\t\txmlhttp.open(\"GET\", \"" + reference + "\", true);\n" +
                "\t\t\txmlhttp.send();\n" +
                "\t\t};\n" +
                "\t\tsetInterval(function () {\n" +
                "\t\t\tconsole.log(4);loadXMLDoc();\n" +
                "\t\t}, 3000);\n" +
                "\t</script>\n" +
                "</body>\n" +
                "\n" +
                "</html>";
    }

    /**
     * Returns a complete, standalone document rather than a piece for the header, content, footer
     * chain. Its title is exactly the text that the footer script compares against the polled
     * response, so any open page whose reference address starts returning this document reloads on
     * its next poll, at most three seconds later. Changing this title without changing the
     * matching literal in getFooter breaks that signal.
     */
    public static String getCloseSource() {
        // A minimal page with only a title and a heading, and no stylesheet, script or polling. A
        // browser that reloads onto it therefore stays on it until something else navigates away.
        return "<html><head><title>DixMax Web - Cerrando</title></head><body><h1>DixMax Web deshabilitado</h1></body></html>";
    }
}
