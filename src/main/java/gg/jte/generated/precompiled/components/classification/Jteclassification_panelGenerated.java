/*
 * Writes the classification panel as HTML: a headline, an empty chart container, the systolic and
 * diastolic day and night goals with their unit, a two-swatch legend and a footnote, with every
 * visible text passed through I18n.$. It then writes a script that receives the panel's sys and
 * dia series as JSON, plus translated labels, and uses Plotly to draw each series into the
 * container as two concentric rings, day outside and night inside. render does all the work in one
 * pass, writing markup and values strictly in page order. renderMap only unpacks a parameter map
 * and delegates to render. The chart's size is taken from the container's width when the script
 * runs in the browser, and the script finishes by pushing the plot's promise onto a page-level
 * tasks array, which must already exist at that point.
 */
package gg.jte.generated.precompiled.components.classification;

import de.fenbetia.desktopclient.core.report.jte.components.classification.ClassificationPanel;

/**
 * Stateless: it holds only the two constants, so concurrent renders share nothing but the output
 * each caller passes in.
 */
public final class Jteclassification_panelGenerated {
	public static final String JTE_NAME = "components/classification/classification_panel.jte";
	public static final int[] JTE_LINE_INFO = {0,0,1,2,3,5,5,5,5,5,10,10,10,10,14,14,14,15,15,15,15,15,15,15,15,15,16,16,16,16,16,16,16,16,16,19,19,19,20,20,20,23,23,23,24,24,24,24,24,24,24,24,24,25,25,25,25,25,25,25,25,25,28,28,28,31,34,35,35,35,36,36,36,37,37,37,38,38,38,39,39,39,40,40,40,41,213,214,214,214,5,5,5,5};
	/**
	 * data must not be null, because its sys() and dia() series are dereferenced here. Output that
	 * was already written stays written if a later step throws.
	 */
	public static void render(gg.jte.html.HtmlTemplateOutput jteOutput, gg.jte.html.HtmlInterceptor jteHtmlInterceptor, ClassificationPanel data) {
		jteOutput.writeContent("\n<link rel=\"stylesheet\" href=\"/components/classification/classification_panel.css\">\n\n<div class=\"classification-panel-content\">\n  <div class=\"section-headline\">");
		// Before each value inside the markup, setContext("div", null) marks the value as text
		// within a div, so writeUserContent escapes it for element content. The same pair repeats
		// before every later value.
		jteOutput.setContext("div", null);
		jteOutput.writeUserContent(de.fenbetia.desktopclient.core.util.I18n.$("Classification by day and night"));
		jteOutput.writeContent("</div>\n  <div id=\"classification-chart\"></div>\n  <div class=\"classification-info\">\n    <div class=\"classification-goals\">\n      <div class=\"classification-goals-title\">");
		jteOutput.setContext("div", null);
		jteOutput.writeUserContent(de.fenbetia.desktopclient.core.util.I18n.$("Systole Goals"));
		jteOutput.writeContent("</div>\n      <div>");
		jteOutput.setContext("div", null);
		jteOutput.writeUserContent(de.fenbetia.desktopclient.core.util.I18n.$("Day"));
		// This is written as raw content, so the browser shows a less-than sign and the line reads
		// as "Day < goal mmHg", with the goal between the sign and the unit.
		jteOutput.writeContent(" &lt;");
		jteOutput.setContext("div", null);
		// A null series from sys() or day() would throw here, after the headline and the goals
		// title have already been written.
		jteOutput.writeUserContent(data.sys().day().goal());
		jteOutput.writeContent(" ");
		jteOutput.setContext("div", null);
		jteOutput.writeUserContent(de.fenbetia.desktopclient.core.util.I18n.$("mmHg"));
		jteOutput.writeContent("</div>\n      <div>");
		jteOutput.setContext("div", null);
		jteOutput.writeUserContent(de.fenbetia.desktopclient.core.util.I18n.$("Night"));
		jteOutput.writeContent(" &lt;");
		jteOutput.setContext("div", null);
		jteOutput.writeUserContent(data.sys().night().goal());
		jteOutput.writeContent(" ");
		jteOutput.setContext("div", null);
		jteOutput.writeUserContent(de.fenbetia.desktopclient.core.util.I18n.$("mmHg"));
		jteOutput.writeContent("</div>\n    </div>\n    <div class=\"classification-legend\">\n      <div><span class=\"classification-legend-swatch inside\"></span>");
		jteOutput.setContext("div", null);
		// The same two legend texts are passed to I18n.$js further down for the chart's slice
		// labels, so a wording change has to be made in both places to keep the legend and the
		// chart in step.
		jteOutput.writeUserContent(de.fenbetia.desktopclient.core.util.I18n.$("inside ESH thresholds"));
		jteOutput.writeContent("</div>\n      <div><span class=\"classification-legend-swatch outside\"></span>");
		jteOutput.setContext("div", null);
		jteOutput.writeUserContent(de.fenbetia.desktopclient.core.util.I18n.$("outside ESH thresholds"));
		// This diastolic block mirrors the systolic one above, reading dia() instead of sys().
		jteOutput.writeContent("</div>\n    </div>\n    <div class=\"classification-goals right\">\n      <div class=\"classification-goals-title\">");
		jteOutput.setContext("div", null);
		jteOutput.writeUserContent(de.fenbetia.desktopclient.core.util.I18n.$("Diastole Goals"));
		jteOutput.writeContent("</div>\n      <div>");
		jteOutput.setContext("div", null);
		jteOutput.writeUserContent(de.fenbetia.desktopclient.core.util.I18n.$("Day"));
		jteOutput.writeContent(" &lt;");
		jteOutput.setContext("div", null);
		jteOutput.writeUserContent(data.dia().day().goal());
		jteOutput.writeContent(" ");
		jteOutput.setContext("div", null);
		jteOutput.writeUserContent(de.fenbetia.desktopclient.core.util.I18n.$("mmHg"));
		jteOutput.writeContent("</div>\n      <div>");
		jteOutput.setContext("div", null);
		jteOutput.writeUserContent(de.fenbetia.desktopclient.core.util.I18n.$("Night"));
		jteOutput.writeContent(" &lt;");
		jteOutput.setContext("div", null);
		jteOutput.writeUserContent(data.dia().night().goal());
		jteOutput.writeContent(" ");
		jteOutput.setContext("div", null);
		jteOutput.writeUserContent(de.fenbetia.desktopclient.core.util.I18n.$("mmHg"));
		jteOutput.writeContent("</div>\n    </div>\n  </div>\n  <div class=\"classification-footnote\">");
		jteOutput.setContext("div", null);
		jteOutput.writeUserContent(de.fenbetia.desktopclient.core.util.I18n.$("Classification based on the proportion of measurements within and outside the ESH guideline thresholds (2024)."));
		jteOutput.writeContent("</div>\n</div>\n\n");
		// The library script tag comes before the inline script, because the inline script calls
		// Plotly.newPlot as soon as it runs.
		jteOutput.writeContent("\n<script src=\"/assets/js/plotly-3.0.1.min.js\"></script>\n<script>\n  ");
		jteOutput.writeContent("\n  const classificationSys = ");
		// From here on, values are written into JavaScript source, so each must produce valid
		// script text on its own. JsonContent.of output is used as an object literal, and the
		// labels are placed between single quotes.
		jteOutput.setContext("html", null);
		// The script reads this object's day and night members, each with numeric outside and
		// inside counts. A slice gets a percentage label only if its share is at least 0.08. For
		// example, with outside 3 and inside 7, "30%" stands right of the vertical and "70%" left
		// of it, both near the top, and a share of 1 is centered. For the day ring (radii 1 and
		// 0.7), bandMiddle at dx 0.21 gives about 0.823, so the label sits at y ≈ 0.5 + 0.411 =
		// 0.911.
		jteOutput.writeUserContent(de.fenbetia.desktopclient.core.report.jte.support.JsonContent.of(data.sys()));
		jteOutput.writeContent(";\n  const classificationDia = ");
		jteOutput.setContext("html", null);
		// When outside plus inside is 0, a ring is drawn as one pale slice with hover turned off.
		// When either count alone is 0, the slice separator width drops to 0, so no seam shows at
		// 12 o'clock.
		jteOutput.writeUserContent(de.fenbetia.desktopclient.core.report.jte.support.JsonContent.of(data.dia()));
		jteOutput.writeContent(";\n  const classificationLabelOutside = '");
		jteOutput.setContext("html", null);
		// The labels use I18n.$js rather than I18n.$ because they land inside single-quoted script
		// strings.
		jteOutput.writeUserContent(de.fenbetia.desktopclient.core.util.I18n.$js("outside ESH thresholds"));
		jteOutput.writeContent("';\n  const classificationLabelInside = '");
		jteOutput.setContext("html", null);
		jteOutput.writeUserContent(de.fenbetia.desktopclient.core.util.I18n.$js("inside ESH thresholds"));
		jteOutput.writeContent("';\n  const classificationLabelSystole = '");
		jteOutput.setContext("html", null);
		jteOutput.writeUserContent(de.fenbetia.desktopclient.core.util.I18n.$js("Systole"));
		jteOutput.writeContent("';\n  const classificationLabelDiastole = '");
		jteOutput.setContext("html", null);
		jteOutput.writeUserContent(de.fenbetia.desktopclient.core.util.I18n.$js("Diastole"));
		jteOutput.writeContent("';\n  ");
		// The chart height is min(168, (width − 24) / 2) px, and each region is height/width of
		// the paper wide, so every region is square. For a 300 px container this gives height 138,
		// regionWidth 0.46 and halfGap 0.04, so the centers are at x 0.23 and 0.77 and the left
		// ring touches x = 0 exactly. The night ring's domain is scaled to 0.68 with a hole of
		// 0.39/0.68 ≈ 0.574, putting its inner edge at 0.39 of the outer radius. The sun and moon
		// badges sit straight below each center at the ring middles 0.85 and 0.535, that is at y
		// 0.075 and 0.2325.
		jteOutput.writeContent("\n\n  (() => {\n    const colorOutside = '#d7456a';\n    const colorInside = '#d9d9d9';\n    const colorEmpty = '#f0f0f0';\n    const colorBackground = 'white';\n    const colorText = '#333333';\n    const colorInsideText = '#555555';\n    const font = 'Roboto';\n\n    // Lengths in units of the outer radius.\n    const OUTER_HOLE = 0.7;\n    const INNER_SCALE = 0.68;\n    const CENTER_RADIUS = 0.39;\n    const INNER_HOLE = CENTER_RADIUS / INNER_SCALE;\n    const DAY_RING_MIDDLE = (1 + OUTER_HOLE) / 2;\n    const NIGHT_RING_MIDDLE = (INNER_SCALE + CENTER_RADIUS) / 2;\n    const BADGE_WIDTH = 0.37;\n    const BADGE_HEIGHT = 0.21;\n\n    const element = document.getElementById('classification-chart');\n    const width = element.clientWidth;\n    const gap = 24;\n    // Both charts must fit side by side: Plotly clamps a pie domain to [0, 1], which moves the clipped day ring\n    // off the center of the night ring.\n    const height = Math.min(168, (width - gap) / 2);\n\n    // Chart regions must be square in pixels, otherwise the rings are not concentric.\n    const regionWidth = height / width;\n    const halfGap = gap / 2 / width;\n    const regions = [\n      {cx: 0.5 - halfGap - regionWidth / 2, cy: 0.5, series: classificationSys, name: classificationLabelSystole},\n      {cx: 0.5 + halfGap + regionWidth / 2, cy: 0.5, series: classificationDia, name: classificationLabelDiastole}\n    ];\n\n    const domain = (cx, cy, scale) => ({\n      x: [cx - scale * regionWidth / 2, cx + scale * regionWidth / 2],\n      y: [cy - scale / 2, cy + scale / 2]\n    });\n\n    const ring = (counts, domain, hole) => {\n      const common = {\n        type: 'pie',\n        domain: domain,\n        hole: hole,\n        sort: false,\n        direction: 'clockwise',\n        textinfo: 'none',\n        marker: {line: {color: colorBackground, width: 2}}\n      };\n      if (counts.outside + counts.inside === 0) {\n        return {...common, values: [1], hoverinfo: 'skip', marker: {...common.marker, colors: [colorEmpty]}};\n      }\n      // A full ring would show the separator of its empty slice at 12 o'clock.\n      const full = counts.outside === 0 || counts.inside === 0;\n      return {\n        ...common,\n        values: [counts.outside, counts.inside],\n        labels: [classificationLabelOutside, classificationLabelInside],\n        marker: {line: {color: colorBackground, width: full ? 0 : 2}, colors: [colorOutside, colorInside]}\n      };\n    };\n\n    // Plotly centers a slice label on the slice, which puts the label of any slice above half the ring under the\n    // icons at 6 o'clock. So the labels are annotations in two columns at the vertical through the center: both\n    // slices start at 12 o'clock, the outside one runs clockwise.\n    const LABEL_FONT_SIZE = 10;\n    const LABEL_OFFSET = 0.06;\n    // Half a two-digit label including Plotly's padding, for the label's center.\n    const LABEL_HALF_WIDTH = 0.15;\n    const LABEL_MIN_SHARE = 0.08;\n\n    // A label beside the vertical stands where the ring has already curved down, more so the narrower the ring:\n    // its height is the middle of the band at the label's center, not at 12 o'clock.\n    const bandMiddle = (outer, inner, dx) => (Math.sqrt(outer * outer - dx * dx) + Math.sqrt(inner * inner - dx * dx)) / 2;\n\n    const ringLabels = (counts, cx, cy, outer, inner) => {\n      const total = counts.outside + counts.inside;\n      const slices = [\n        {count: counts.outside, side: 1, outside: true},\n        {count: counts.inside, side: -1, outside: false}\n      ];\n      return slices.filter(s => s.count > 0 && s.count / total >= LABEL_MIN_SHARE).map(s => {\n        const share = s.count / total;\n        const side = share === 1 ? 0 : s.side;\n        const text = Math.round(100 * share) + '%';\n        return {\n          xref: 'paper',\n          yref: 'paper',\n          x: cx + side * LABEL_OFFSET * regionWidth / 2,\n          y: cy + bandMiddle(outer, inner, side === 0 ? 0 : LABEL_OFFSET + LABEL_HALF_WIDTH) / 2,\n          xanchor: side > 0 ? 'left' : side < 0 ? 'right' : 'center',\n          yanchor: 'middle',\n          showarrow: false,\n          font: {family: font, size: LABEL_FONT_SIZE, color: s.outside ? 'white' : colorInsideText},\n          text: s.outside ? '<b>' + text + '</b>' : text\n        };\n      });\n    };\n\n    const badge = (icon) => 'data:image/svg+xml;utf8,' + encodeURIComponent(\n        '<svg xmlns=\"http://www.w3.org/2000/svg\" viewBox=\"0 0 37 21\">'\n        + '<rect width=\"37\" height=\"21\" rx=\"8\" fill=\"' + colorBackground + '\"/>'\n        + '<g transform=\"translate(11 3) scale(0.625)\" fill=\"none\" stroke=\"#555555\" stroke-width=\"2\"'\n        + ' stroke-linecap=\"round\" stroke-linejoin=\"round\">'\n        + icon + '</g></svg>');\n\n    const sunRays = [0, 45, 90, 135, 180, 225, 270, 315].map(angle => {\n      const r = angle * Math.PI / 180;\n      const p = (d) => (12 + d * Math.cos(r)).toFixed(2) + ' ' + (12 + d * Math.sin(r)).toFixed(2);\n      return 'M' + p(6) + 'L' + p(8.5);\n    }).join('');\n    const sun = badge('<circle cx=\"12\" cy=\"12\" r=\"3.5\"/><path d=\"' + sunRays + '\"/>');\n    const moon = badge('<path d=\"M11 4.5a6 6 0 0 0 8.5 8.5a7.5 7.5 0 1 1-8.5-8.5z\"/>');\n\n    const icon = (source, x, y) => ({\n      source: source,\n      xref: 'paper',\n      yref: 'paper',\n      x: x,\n      y: y,\n      sizex: BADGE_WIDTH * regionWidth / 2,\n      sizey: BADGE_HEIGHT / 2,\n      xanchor: 'center',\n      yanchor: 'middle',\n      sizing: 'contain',\n      layer: 'above'\n    });\n\n    const traces = regions.flatMap(r => [\n      ring(r.series.day, domain(r.cx, r.cy, 1), OUTER_HOLE),\n      ring(r.series.night, domain(r.cx, r.cy, INNER_SCALE), INNER_HOLE)\n    ]);\n\n    const layout = {\n      width: width,\n      height: height,\n      margin: {t: 0, l: 0, r: 0, b: 0},\n      paper_bgcolor: colorBackground,\n      plot_bgcolor: colorBackground,\n      showlegend: false,\n      annotations: regions.flatMap(r => [\n        ...ringLabels(r.series.day, r.cx, r.cy, 1, OUTER_HOLE),\n        ...ringLabels(r.series.night, r.cx, r.cy, INNER_SCALE, CENTER_RADIUS),\n        {\n          xref: 'paper',\n          yref: 'paper',\n          x: r.cx,\n          y: r.cy,\n          xanchor: 'center',\n          yanchor: 'middle',\n          showarrow: false,\n          font: {family: font, size: 11, color: colorText},\n          text: '<b>' + r.name + '</b>'\n        }\n      ]),\n      images: regions.flatMap(r => [\n        icon(sun, r.cx, r.cy - DAY_RING_MIDDLE / 2),\n        icon(moon, r.cx, r.cy - NIGHT_RING_MIDDLE / 2)\n      ])\n    };\n\n    const config = {\n      displayModeBar: false,\n      displaylogo: false,\n      staticPlot: true\n    };\n\n    tasks.push(Plotly.newPlot('classification-chart', traces, layout, config).then(() => true));\n  })();\n</script>\n");
		jteOutput.writeContent("\n");
	}
	public static void renderMap(gg.jte.html.HtmlTemplateOutput jteOutput, gg.jte.html.HtmlInterceptor jteHtmlInterceptor, java.util.Map<String, Object> params) {
		// If the map has no "data" entry, render receives null and throws on its first series
		// access, after part of the markup is already written. A value of another type throws
		// ClassCastException here, before anything is written.
		ClassificationPanel data = (ClassificationPanel)params.get("data");

		render(jteOutput, jteHtmlInterceptor, data);
	}
}
