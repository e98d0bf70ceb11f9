// The chart page's API for ChartView: window.AvsChart.render(data), zoom(f), setZoom(f), reset(),
// clearCrosshair() and fail(). render gets {candles, intraday, options, dark, references, reset}.
(function () {
  var LWC = window.LightweightCharts;
  var UP = '#e5484d', DOWN = '#277ddd';
  var container = document.getElementById('chart');
  var message = document.getElementById('message');
  var chart = null;
  var barCount = 0;

  function showMessage(text) {
    message.textContent = text;
    message.style.display = text ? 'flex' : 'none';
  }

  function line(color, width, pane) {
    return chart.addSeries(LWC.LineSeries, {
      color: color, lineWidth: width || 1, priceLineVisible: false, lastValueVisible: false,
      crosshairMarkerVisible: false
    }, pane || 0);
  }

  function render(data) {
    var candles = data.candles || [];
    var options = data.options || {};
    var keepRange = !data.reset && chart ? chart.timeScale().getVisibleLogicalRange() : null;
    if (chart) chart.remove();
    chart = null;
    barCount = candles.length;
    if (!LWC) { fail(); return; }
    if (candles.length === 0) { showMessage('데이터가 없습니다'); return; }
    showMessage('');
    var text = data.dark ? '#d5dbe5' : '#1f2937';
    var grid = data.dark ? '#222a35' : '#eef1f5';
    chart = LWC.createChart(container, {
      autoSize: true,
      layout: { background: { type: LWC.ColorType.Solid, color: data.dark ? '#101419' : '#ffffff' }, textColor: text },
      grid: { vertLines: { color: grid }, horzLines: { color: grid } },
      timeScale: { timeVisible: !!data.intraday, secondsVisible: false, borderColor: grid },
      rightPriceScale: { borderColor: grid },
      localization: { locale: 'ko-KR', priceFormatter: function (p) { return Math.round(p).toLocaleString('ko-KR'); } }
    });

    var price = chart.addSeries(LWC.CandlestickSeries, {
      upColor: UP, downColor: DOWN, borderUpColor: UP, borderDownColor: DOWN, wickUpColor: UP, wickDownColor: DOWN
    });
    price.setData(candles.map(function (c) {
      return { time: c.time, open: c.open, high: c.high, low: c.low, close: c.close };
    }));
    (data.references || []).forEach(function (ref) {
      price.createPriceLine({ price: ref.price, color: ref.color, lineWidth: 1, lineStyle: LWC.LineStyle.Dashed,
        axisLabelVisible: true, title: ref.title });
    });

    var ind = window.AvsIndicators;
    if (options.movingAverages) {
      [[5, '#f59e0b'], [20, '#10b981'], [60, '#8b5cf6'], [120, '#6b7280']].forEach(function (ma) {
        line(ma[1]).setData(ind.sma(candles, ma[0]));
      });
    }
    if (options.bollinger) {
      var bands = ind.bollinger(candles, 20, 2);
      line('#0ea5e9').setData(bands.upper);
      line('#94a3b8').setData(bands.middle);
      line('#0ea5e9').setData(bands.lower);
    }
    if (options.trendLine) line('#ec4899', 2).setData(ind.trendLine(candles));
    if (options.volume) {
      var volume = chart.addSeries(LWC.HistogramSeries, { priceScaleId: 'volume', priceFormat: { type: 'volume' },
        priceLineVisible: false, lastValueVisible: false });
      volume.setData(candles.map(function (c) {
        return { time: c.time, value: c.volume, color: c.close >= c.open ? UP + '66' : DOWN + '66' };
      }));
      var volumeAverage = chart.addSeries(LWC.LineSeries, { priceScaleId: 'volume', color: '#f59e0b', lineWidth: 1,
        priceLineVisible: false, lastValueVisible: false, crosshairMarkerVisible: false });
      volumeAverage.setData(ind.volumeAverage(candles, 20));
      chart.priceScale('volume').applyOptions({ scaleMargins: { top: 0.8, bottom: 0 } });
    }
    var pane = 1;
    if (options.macd) {
      var m = ind.macd(candles, 12, 26, 9);
      var histogram = chart.addSeries(LWC.HistogramSeries, { priceLineVisible: false, lastValueVisible: false }, pane);
      histogram.setData(m.histogram.map(function (p) { return { time: p.time, value: p.value, color: p.value >= 0 ? UP : DOWN }; }));
      line('#2563eb', 1, pane).setData(m.macd);
      line('#f59e0b', 1, pane).setData(m.signal);
      pane++;
    }
    if (options.rsi) {
      var r = ind.rsi(candles, 14, 9);
      var rsiLine = line('#7c3aed', 1, pane);
      rsiLine.setData(r.rsi);
      line('#f59e0b', 1, pane).setData(r.signal);
      rsiLine.createPriceLine({ price: 70, color: UP, lineWidth: 1, lineStyle: LWC.LineStyle.Dotted, axisLabelVisible: false });
      rsiLine.createPriceLine({ price: 30, color: DOWN, lineWidth: 1, lineStyle: LWC.LineStyle.Dotted, axisLabelVisible: false });
      pane++;
    }
    var panes = chart.panes();
    for (var i = 1; i < panes.length; i++) panes[i].setStretchFactor(0.35);
    if (keepRange) chart.timeScale().setVisibleLogicalRange(keepRange); else reset();
  }

  // Multiplies the magnification: f > 1 shows fewer bars, keeping the right edge in place.
  function zoom(f) {
    if (!chart) return;
    var range = chart.timeScale().getVisibleLogicalRange();
    if (!range) return;
    var width = Math.max(5, (range.to - range.from) / f);
    chart.timeScale().setVisibleLogicalRange({ from: range.to - width, to: range.to });
  }

  // Magnification relative to the whole series (1 = all bars).
  function setZoom(f) {
    if (!chart) return;
    var width = Math.max(5, barCount / f);
    chart.timeScale().setVisibleLogicalRange({ from: barCount - width, to: barCount - 0.5 });
  }

  function reset() {
    if (chart) chart.timeScale().fitContent();
  }

  function clearCrosshair() {
    if (chart) chart.clearCrosshairPosition();
  }

  function fail() {
    if (chart) chart.remove();
    chart = null;
    showMessage('차트를 표시하지 못했습니다');
  }

  window.AvsChart = { render: render, zoom: zoom, setZoom: setZoom, reset: reset, clearCrosshair: clearCrosshair, fail: fail };
})();
