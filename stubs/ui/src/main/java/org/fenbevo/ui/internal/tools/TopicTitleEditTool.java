// Host stand-in: the host's tool that edits a topic's title in place.
package org.fenbevo.ui.internal.tools;

import org.fenbevo.ui.tools.TitleEditTool;

public class TopicTitleEditTool extends TitleEditTool {

}
