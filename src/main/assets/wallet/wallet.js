// Stand-in for the Midnight wallet runtime (wallet.js). The real runtime, which syncs the wallet
// with the Midnight Preview network, is not part of this build. This script speaks the app's
// bridge: it takes the message port the app posts on the "midnight-wallet-v1" channel and answers
// every request as unavailable. It never announces "ready", so the app never hands it a seed.
(function () {
  'use strict';
  var REASON = 'The Midnight wallet runtime is not part of this build.';
  var port = null;

  function send(message) {
    if (port) port.postMessage(JSON.stringify(message));
  }

  function answer(event) {
    var request = null;
    if (typeof event.data === 'string') {
      try { request = JSON.parse(event.data); } catch (e) { request = null; }
    }
    if (!request || typeof request !== 'object') return;
    if (request.op === 'sendNight' || request.op === 'sendNightSponsored' || request.op === 'sendNightLight') {
      // Nothing can be sent without the runtime.
      send({ op: 'result', stage: 'error', message: REASON });
    } else {
      send({ op: 'notice', message: REASON });
    }
  }

  window.addEventListener('message', function (event) {
    if (event.data !== 'midnight-wallet-v1' || !event.ports || event.ports.length !== 1 || port) return;
    port = event.ports[0];
    port.onmessage = answer;
    send({ op: 'error', message: REASON });
  });

  // The app binds its port once the page reports that it listens.
  document.title = 'midnight-wallet-listening';
})();
