// Page helpers, injected by the app (PageChannel.install) at document start on the app origins.
// The WebView has no blob downloads and no navigator.share, so both reach the app through the
// GarsavanNative channel: a blob download as a "save" message, a share as a "share" message.
(function () {
  'use strict';
  var channel = window.GarsavanNative;
  if (!channel || window.__garsavanPage) return;
  window.__garsavanPage = true;

  /** PageChannel.MAX_SHARED_FILES: the app refuses a longer file list. */
  var MAX_SHARED_FILES = 10;

  function send(message) {
    channel.postMessage(JSON.stringify(message));
  }

  function base64(blob) {
    return blob.arrayBuffer().then(function (buffer) {
      var bytes = new Uint8Array(buffer);
      var text = '';
      for (var i = 0; i < bytes.length; i += 0x8000) {
        text += String.fromCharCode.apply(null, bytes.subarray(i, i + 0x8000));
      }
      return btoa(text);
    });
  }

  /** Takes over a download link to a blob: URL; false for any other link. */
  function download(link) {
    if (!link || !link.hasAttribute('download') || !/^blob:/.test(link.href)) return false;
    var name = link.getAttribute('download') || 'download';
    fetch(link.href)
      .then(function (response) { return response.blob(); })
      .then(function (blob) {
        return base64(blob).then(function (data) {
          send({type: 'save', name: name, mime: blob.type, data: data});
        });
      })
      .catch(function () {
        send({type: 'error', message: 'The file could not be saved.'});
      });
    return true;
  }

  // Links in the page, and links clicked from script without being added to it.
  document.addEventListener('click', function (event) {
    var link = event.target && event.target.closest ? event.target.closest('a[download]') : null;
    if (download(link)) event.preventDefault();
  }, true);
  var click = HTMLAnchorElement.prototype.click;
  HTMLAnchorElement.prototype.click = function () {
    if (!download(this)) click.call(this);
  };

  navigator.canShare = function (data) {
    var files = (data && data.files) || [];
    return !!data && files.length <= MAX_SHARED_FILES
      && !!(data.title || data.text || data.url || files.length);
  };

  navigator.share = function (data) {
    if (!navigator.canShare(data)) return Promise.reject(new TypeError('Nothing to share'));
    var files = Array.prototype.slice.call(data.files || []);
    return Promise.all(files.map(function (file) {
      return base64(file).then(function (encoded) {
        return {name: file.name, mime: file.type, data: encoded};
      });
    })).then(function (encoded) {
      send({
        type: 'share',
        title: data.title || '',
        text: data.text || '',
        url: data.url ? new URL(data.url, location.href).href : '',
        files: encoded
      });
    });
  };
})();
