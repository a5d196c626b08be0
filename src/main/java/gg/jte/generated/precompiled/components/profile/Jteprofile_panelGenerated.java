/*
 * Builds the profile section of an HTML report: a headline, an empty chart div and a script that
 * draws the chart with Plotly. render writes the CSS and JavaScript as literal text. Between those
 * pieces it splices values from the ProfilePanel: the start and end dates, the night intervals,
 * the per-point columns and two threshold series, each serialized by JsonContent, plus display
 * strings from I18n.$ and I18n.$js. The script needs a global Plotly object and a global tasks
 * array on the page. It pushes onto tasks a promise that resolves once Plotly.newPlot has
 * finished. renderMap takes the panel from a parameter map and delegates to render.
 */
package gg.jte.generated.precompiled.components.profile;

import de.fenbetia.desktopclient.core.report.jte.components.profile.ProfilePanel;
import de.fenbetia.desktopclient.core.report.jte.components.profile.ProfilePoint;
import de.fenbetia.desktopclient.core.report.jte.support.JsonContent;
import de.fenbetia.desktopclient.core.util.I18n;

import gg.jte.html.HtmlInterceptor;
import gg.jte.html.HtmlTemplateOutput;

import java.util.Map;

public final class Jteprofile_panelGenerated {
	public static final String JTE_NAME = "components/profile/profile_panel.jte";
	public static final int[] JTE_LINE_INFO = {0,0,1,2,3,4,6,6,6,6,6,10,10,25,26,26,26,28,32,33,33,33,34,34,34,42,42,42,43,43,43,45,45,45,46,46,46,47,47,47,48,48,48,49,49,49,51,51,51,52,52,52,53,53,53,54,54,54,55,55,55,56,56,56,57,57,57,58,58,58,59,274,275,275,275,6,6,6,6};
	public static void render(HtmlTemplateOutput jteOutput, HtmlInterceptor jteHtmlInterceptor, ProfilePanel data) {
		// The stylesheet path is absolute, so it resolves against the root of whatever serves the
		// page.
		jteOutput.writeContent("\n<link rel=\"stylesheet\" href=\"/components/profile/profile_panel.css\">\n\n");
		jteOutput.writeContent("\n<style>\n  .axis path, .axis line {\n    shape-rendering: crispEdges;\n  }\n\n  .brush .selection {\n    fill: rgba(0, 0, 255, 0.3);\n  }\n\n  .background-overnight {\n    fill: rgba(200, 200, 200, 0.5);\n  }\n</style>\n\n");
		jteOutput.writeContent("\n<div class=\"section-headline\">");
		jteOutput.setContext("div", null);
		// The headline is written under a div context, so the text returned by I18n.$ is escaped
		// as element content.
		jteOutput.writeUserContent(I18n.$("Profile"));
		jteOutput.writeContent("</div>\n<div id=\"chart\"></div>\n");
		jteOutput.writeContent("\n\n<script>\n\n  ");
		jteOutput.writeContent("\n  const startDate = new Date(\"");
		jteOutput.setContext("html", null);
		// The start and end values are placed inside double quotes in new Date(...), so they must
		// be strings the browser can parse as dates. The x axis then extends 1000 * 60 * 10 ms,
		// which is ten minutes, beyond each end.
		jteOutput.writeUserContent(data.startDate());
		jteOutput.writeContent("\")\n  const endDate = new Date(\"");
		jteOutput.setContext("html", null);
		jteOutput.writeUserContent(data.endDate());
		// The literal that follows fixes both y axes to 30 through 200. It also gives every night
		// rectangle exactly that height, so values outside the range fall beyond the visible axis.
		jteOutput.writeContent("\")\n  const xAxisOffset = 1000 * 60 * 10;\n  const xAxisStart = new Date(startDate.getTime() - xAxisOffset);\n  const xAxisEnd = new Date(endDate.getTime() + xAxisOffset);\n  //PHX-3117 AC1 range[30,200]\n  const yAxisMin = 30;\n  const yAxisMax = 200;\n\n  const datetimeFormat = '");
		jteOutput.setContext("html", null);
		// The Java literal holds a backslash followed by n. Inside the single-quoted JavaScript
		// string, the script reads that as a newline escape between the time and date parts.
		jteOutput.writeUserContent(I18n.$("%H:%M\\n%Y-%m-%d"));
		jteOutput.writeContent("';\n  const nights = ");
		jteOutput.setContext("html", null);
		// The script reads night.start and night.end from each element of this JSON array and
		// passes both to new Date. The result is grey rectangles drawn below the traces and listed
		// in the legend.
		jteOutput.writeUserContent(JsonContent.of(data.nights()));
		jteOutput.writeContent(";\n\n  const time = ");
		jteOutput.setContext("html", null);
		// These five calls pass the same data.points() with different ProfilePoint accessors.
		// Every trace uses time as x and one of the other arrays as y, so Plotly matches values by
		// position and the arrays must line up point for point.
		jteOutput.writeUserContent(JsonContent.column(data.points(), ProfilePoint::time));
		jteOutput.writeContent(";\n  const sys = ");
		jteOutput.setContext("html", null);
		jteOutput.writeUserContent(JsonContent.column(data.points(), ProfilePoint::sys));
		jteOutput.writeContent(";\n  const dia = ");
		jteOutput.setContext("html", null);
		jteOutput.writeUserContent(JsonContent.column(data.points(), ProfilePoint::dia));
		jteOutput.writeContent(";\n  const map = ");
		jteOutput.setContext("html", null);
		jteOutput.writeUserContent(JsonContent.column(data.points(), ProfilePoint::map));
		jteOutput.writeContent(";\n  const hr = ");
		jteOutput.setContext("html", null);
		jteOutput.writeUserContent(JsonContent.column(data.points(), ProfilePoint::hr));
		jteOutput.writeContent(";\n\n  const limitSys = ");
		jteOutput.setContext("html", null);
		// The script reads pair.x and pair.y from each element of both threshold arrays. Drawn
		// with line shape 'hv', each threshold stays level until the next x value and then steps
		// to the new one.
		jteOutput.writeUserContent(JsonContent.of(data.limitSys()));
		jteOutput.writeContent(";\n  const limitDia = ");
		jteOutput.setContext("html", null);
		jteOutput.writeUserContent(JsonContent.of(data.limitDia()));
		jteOutput.writeContent(";\n  const yAxisTitle = '");
		jteOutput.setContext("html", null);
		// These legend and axis titles come from I18n.$js and are placed inside single-quoted
		// JavaScript literals, unlike the headline, which uses I18n.$ in HTML.
		jteOutput.writeUserContent(I18n.$js("Blood pressure [mmHg], Heart rate [bpm]"));
		jteOutput.writeContent("';\n  const bloodPressureTitle = '");
		jteOutput.setContext("html", null);
		jteOutput.writeUserContent(I18n.$js("Blood pressure (mmHg)"));
		jteOutput.writeContent("';\n  const mapTitle = '");
		jteOutput.setContext("html", null);
		jteOutput.writeUserContent(I18n.$js("MAP (mmHg)"));
		jteOutput.writeContent("';\n  const heartRateTitle = '");
		jteOutput.setContext("html", null);
		jteOutput.writeUserContent(I18n.$js("Heart rate (bpm)"));
		jteOutput.writeContent("';\n  const bloodPressureThresholdTitle = '");
		jteOutput.setContext("html", null);
		jteOutput.writeUserContent(I18n.$js("BP thresholds (mmHg)"));
		jteOutput.writeContent("';\n  const nightShapesTitle = '");
		jteOutput.setContext("html", null);
		jteOutput.writeUserContent(I18n.$js("Night"));
		jteOutput.writeContent("';\n  ");
		// The order of the data array matters. trace_dia has fill 'tonexty' and follows trace_sys
		// directly, so Plotly shades the area between the diastolic and systolic lines; moving
		// either trace would shade against a different curve. Heart rate uses yaxis2, which
		// overlays the left axis on the right side with the same 30–200 range. Both axes therefore
		// share one scale. staticPlot disables all chart interaction.
		jteOutput.writeContent("\n\n  // Erstellen der Trace-Daten\n  const trace_sys = {\n    x: time,\n    y: sys,\n    mode: 'lines',\n    name: 'sys',\n    line: {color: '#87a8ac', width: 1},\n    hoverinfo: 'none',\n    showlegend: false,\n  };\n\n  const trace_dia = {\n    x: time,\n    y: dia,\n    mode: 'lines',\n    fill: 'tonexty',\n    name: bloodPressureTitle,\n    line: {color: '#87a8ac', width: 1},\n    hoverinfo: 'none'\n  };\n\n  const trace_map = {\n    x: time,\n    y: map,\n    mode: 'lines',\n    name: mapTitle,\n    line: {color: 'black', dash: 'dot', width: 0.7},\n    hoverinfo: 'none'\n  };\n\n  const trace_hr = {\n    x: time,\n    y: hr,\n    mode: 'lines+markers',\n    name: heartRateTitle,\n    yaxis: 'y2',\n    line: {color: '#0d525a', width: 1},\n    marker: {\n      size: 3\n    },\n    hoverinfo: 'none'\n  };\n\n  // Band (Fill) zwischen den sys- und dia-Wert\n  const trace_band = {\n    x: time,\n    y: dia,\n    fill: 'tonexty',\n    fillcolor: '#d1dbdd',\n    line: {color: 'rgba(0, 0, 0, 0)'},  // Keine Linie\n    name: 'band',\n    type: 'scatter',\n    hoverinfo: 'none'\n  };\n\n  const night_shapes = nights.map(night => ({\n    x0: new Date(night.start).getTime(),\n    x1: new Date(night.end).getTime(),\n    y0: yAxisMin,\n    y1: yAxisMax,\n    fillcolor: '#ededed',\n    type: 'rect',\n    layer: 'below',\n    line: {width: 0},\n    name: nightShapesTitle,\n    showlegend: true,\n  }));\n\n  const trace_limit_sys = {\n    x: limitSys.map(pair => pair.x),\n    y: limitSys.map(pair => pair.y),\n    type: 'scatter',\n    mode: 'lines',\n    line: {\n      color: '#005257',\n      dash: 'dash',\n      width: 1,\n      shape: 'hv'\n    },\n    name: bloodPressureThresholdTitle,\n    hoverinfo: 'none',\n    connectgaps: true\n  };\n\n  const trace_limit_dia = {\n    x: limitDia.map(pair => pair.x),\n    y: limitDia.map(pair => pair.y),\n    type: 'scatter',\n    mode: 'lines',\n    line: {\n      color: '#005257',\n      dash: 'dash',\n      width: 1,\n      shape: 'hv'\n    },\n    name: 'limit_dia',\n    hoverinfo: 'none',\n    connectgaps: true,\n    showlegend: false,\n  };\n\n  // Layout für den Plot mit Range-Selector als Mini-Graph (Brush)\n  const layout = {\n    title: 'Profil',\n    margin: {\n      t: 10,\n      l: 30,\n      r: 30,\n      b: 50\n    },\n    xaxis: {\n      autorange: true,\n      range: [xAxisStart, xAxisEnd],\n      griddash: \"dot\",\n      // rangeselector: {buttons: [\n      //     {\n      //       count: 1,\n      //       label: '60s',\n      //       step: 'minute',\n      //       stepmode: 'backward'\n      //     },\n      //     {\n      //       count: 5,\n      //       label: '1h',\n      //       step: 'hour',\n      //       stepmode: 'backward'\n      //     },\n      //     {step: 'all'}\n      //   ]},\n      // rangeslider: {range: [startDate, endDate]},\n      type: 'date',\n      dtick: '7200000',\n      tickformat: datetimeFormat,\n      tickangle: 0,\n      tickfont: {\n        family: 'Roboto',\n        size: 6,\n        weight: 200,\n        color: 'black',\n      },\n    },\n    yaxis: {\n      title: {\n        text: yAxisTitle,\n        font: {\n          family: 'Roboto',\n          size: 9,\n          color: 'black'\n        }\n      },\n      range: [yAxisMin, yAxisMax],\n      dtick: 5,\n      minor: {\n        dtick: 2.5\n      },\n      tickfont: {\n        family: 'Roboto',\n        size: 6,\n        weight: 200,\n        color: 'black',\n      },\n      color: '#838382',\n      titlefont: {\n        size: 14,     // Schriftgröße der Y-Achsen-Beschriftung\n        family: 'Arial, sans-serif', // Schriftart\n        color: 'black' // Schriftfarbe\n      },\n      standoff: 15\n    },\n    yaxis2: { //pulse\n      overlaying: 'y',\n      side: 'right',\n      range: [yAxisMin, yAxisMax],\n      dtick: 5,\n      minor: {\n        dtick: 2.5\n      },\n      tickfont: {\n        family: 'Roboto',\n        size: 6,\n        weight: 200,\n        color: 'black',\n      }\n    },\n    shapes: [...night_shapes], // Füge den grauen Bereich hinzu\n    plot_bgcolor: 'white',  // Hintergrundfarbe für das Diagramm\n    showlegend: true,\n    displayModeBar: false,\n    modeBar: {\n      visible: false\n    },\n    legend: {\n      orientation: 'h',  // horizontal legend\n      font: {\n        size: 9,\n      },\n      y: -0.05,\n    }\n  };\n\n  const data = [trace_sys, trace_dia, trace_map, trace_hr, trace_limit_sys, trace_limit_dia];\n  const config = {\n    displayModeBar: false,  // Deaktiviert die ModeBar (Steuerelemente in der oberen rechten Ecke)\n    displaylogo: false,\n    staticPlot: true\n  };\n  // Plotly Diagramm erstellen\n  tasks.push(new Promise((resolve, reject) => {\n    Plotly.newPlot('chart', data, layout, config).then(() => {\n      resolve(true);\n    })\n  }));\n</script>\n");
		jteOutput.writeContent("\n");
	}
	public static void renderMap(HtmlTemplateOutput jteOutput, HtmlInterceptor jteHtmlInterceptor, Map<String, Object> params) {
		// If the "data" key is missing, data is null. render then throws NullPointerException at
		// data.startDate() after the stylesheet, the headline and the start of the script are
		// already written.
		ProfilePanel data = (ProfilePanel)params.get("data");
		render(jteOutput, jteHtmlInterceptor, data);
	}
}
