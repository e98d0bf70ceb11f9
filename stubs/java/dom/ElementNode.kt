// Stand-in name for jsoup's Element.
package dom

typealias ElementNode = org.jsoup.nodes.Element
