// Indicator series computed from candles ({time, close, ...}); each returns [{time, value}].
(function () {
  function sma(candles, period) {
    var out = [], sum = 0;
    for (var i = 0; i < candles.length; i++) {
      sum += candles[i].close;
      if (i >= period) sum -= candles[i - period].close;
      if (i >= period - 1) out.push({ time: candles[i].time, value: sum / period });
    }
    return out;
  }

  function emaValues(values, period) {
    var k = 2 / (period + 1), out = [], prev = null;
    for (var i = 0; i < values.length; i++) {
      prev = prev === null ? values[i] : values[i] * k + prev * (1 - k);
      out.push(prev);
    }
    return out;
  }

  function bollinger(candles, period, width) {
    var upper = [], lower = [];
    for (var i = period - 1; i < candles.length; i++) {
      var mean = 0, dev = 0, j;
      for (j = i - period + 1; j <= i; j++) mean += candles[j].close;
      mean /= period;
      for (j = i - period + 1; j <= i; j++) dev += Math.pow(candles[j].close - mean, 2);
      dev = Math.sqrt(dev / period);
      upper.push({ time: candles[i].time, value: mean + width * dev });
      lower.push({ time: candles[i].time, value: mean - width * dev });
    }
    return { upper: upper, middle: sma(candles, period), lower: lower };
  }

  function macd(candles, fast, slow, signal) {
    var closes = candles.map(function (c) { return c.close; });
    var f = emaValues(closes, fast), s = emaValues(closes, slow);
    var line = closes.map(function (_, i) { return f[i] - s[i]; });
    var sig = emaValues(line, signal);
    var result = { macd: [], signal: [], histogram: [] };
    for (var i = slow - 1; i < candles.length; i++) {
      var t = candles[i].time;
      result.macd.push({ time: t, value: line[i] });
      result.signal.push({ time: t, value: sig[i] });
      result.histogram.push({ time: t, value: line[i] - sig[i] });
    }
    return result;
  }

  // Wilder's RSI and a simple moving average of it as the signal line.
  function rsi(candles, period, signal) {
    var values = [], gain = 0, loss = 0;
    for (var i = 1; i < candles.length; i++) {
      var change = candles[i].close - candles[i - 1].close;
      var up = Math.max(change, 0), down = Math.max(-change, 0);
      if (i <= period) {
        gain += up / period;
        loss += down / period;
      } else {
        gain = (gain * (period - 1) + up) / period;
        loss = (loss * (period - 1) + down) / period;
      }
      if (i >= period) values.push({ time: candles[i].time, value: loss === 0 ? 100 : 100 - 100 / (1 + gain / loss) });
    }
    var sig = [];
    for (var k = signal - 1; k < values.length; k++) {
      var sum = 0;
      for (var m = k - signal + 1; m <= k; m++) sum += values[m].value;
      sig.push({ time: values[k].time, value: sum / signal });
    }
    return { rsi: values, signal: sig };
  }

  // Least-squares line through the closes, drawn from the first to the last candle.
  function trendLine(candles) {
    var n = candles.length;
    if (n < 2) return [];
    var sx = 0, sy = 0, sxy = 0, sxx = 0;
    for (var i = 0; i < n; i++) {
      sx += i; sy += candles[i].close; sxy += i * candles[i].close; sxx += i * i;
    }
    var slope = (n * sxy - sx * sy) / (n * sxx - sx * sx);
    var base = (sy - slope * sx) / n;
    return [{ time: candles[0].time, value: base }, { time: candles[n - 1].time, value: base + slope * (n - 1) }];
  }

  function volumeAverage(candles, period) {
    var out = [], sum = 0;
    for (var i = 0; i < candles.length; i++) {
      sum += candles[i].volume;
      if (i >= period) sum -= candles[i - period].volume;
      if (i >= period - 1) out.push({ time: candles[i].time, value: sum / period });
    }
    return out;
  }

  window.AvsIndicators = { sma: sma, bollinger: bollinger, macd: macd, rsi: rsi, trendLine: trendLine, volumeAverage: volumeAverage };
})();
