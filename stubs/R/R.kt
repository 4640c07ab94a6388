// Stand-in for the media library's text cues (served only under its own names): a cue's text and
// a group of cues shown together.
package R

class a_2(val text: CharSequence?)

class d_2(val b: List<a_2>)
