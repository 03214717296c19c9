package ai.pritemex.app.files

import androidx.core.content.FileProvider

// FileProvider for outbound shares.
class ShareProvider : FileProvider()
