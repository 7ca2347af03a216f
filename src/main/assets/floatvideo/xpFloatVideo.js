// Float video for m.youtube.com: a button over the playing video makes it float in a small
// window at the bottom corner; the back button (float_video_icon_back.png) puts it back.
// Actions are reported through window.xpFloatVideoReporter.report(host, action, isPortrait):
// 1 float started, 5 float ended.
(function () {
    if (window.xpFloatVideoInstalled) {
        return;
    }
    window.xpFloatVideoInstalled = true;

    function report(action) {
        if (window.xpFloatVideoReporter) {
            window.xpFloatVideoReporter.report(location.host, action, window.innerHeight >= window.innerWidth);
        }
    }

    function makeButton(video) {
        var button = document.createElement('img');
        button.src = 'floatvideo/float_video_icon_back.png';
        button.style.cssText = 'position:fixed;z-index:2147483647;width:24px;height:24px;display:none;';
        document.body.appendChild(button);
        var floating = false;
        var oldStyle = '';
        button.onclick = function () {
            if (!floating) {
                oldStyle = video.getAttribute('style') || '';
                video.style.cssText = 'position:fixed;right:8px;bottom:8px;width:50%;height:auto;z-index:2147483646;';
                report(1);
            } else {
                video.setAttribute('style', oldStyle);
                report(5);
            }
            floating = !floating;
            place();
        };
        function place() {
            var rect = video.getBoundingClientRect();
            button.style.left = (rect.right - 28) + 'px';
            button.style.top = (rect.top + 4) + 'px';
        }
        video.addEventListener('play', function () {
            button.style.display = 'block';
            place();
        });
        video.addEventListener('pause', function () {
            if (!floating) {
                button.style.display = 'none';
            }
        });
        window.addEventListener('scroll', place);
    }

    function scan() {
        var videos = document.getElementsByTagName('video');
        for (var i = 0; i < videos.length; i++) {
            if (!videos[i].xpFloatVideo) {
                videos[i].xpFloatVideo = true;
                makeButton(videos[i]);
            }
        }
    }

    scan();
    setInterval(scan, 2000);
})();
