package es.evbevo

import android.graphics.Bitmap
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import es.evbevo.domain.CropEngine
import es.evbevo.domain.Frame
import es.evbevo.domain.Phase
import es.evbevo.domain.Photo
import es.evbevo.domain.Settings
import es.evbevo.domain.effective
import es.evbevo.presentation.EditorDisposableEffect
import es.evbevo.presentation.EditorGestureHandler
import es.evbevo.presentation.ExportWorkCollector
import es.evbevo.presentation.PhotoEditorViewModel
import es.evbevo.presentation.RunningWorkCollector
import es.evbevo.presentation.openJpeg
import es.evbevo.presentation.resetScroll
import es.evbevo.presentation.saveLegacyToGallery
import es.evbevo.presentation.saveToGallery
import es.evbevo.presentation.shareJpeg
import es.evbevo.presentation.shareSelectedPhotos
import es.evbevo.presentation.shareZip
import java.io.File
import kotlin.math.roundToInt

/** La pantalla única de la app: importar, encuadrar, procesar y exportar. */
@Composable
fun EvbeVoRoot() {
    val vm: PhotoEditorViewModel = viewModel()
    val context = LocalContext.current
    val session by vm.session.collectAsState()
    val selected = vm.selected.collectAsState()
    val active by vm.active.collectAsState()
    val draft by vm.draft.collectAsState()
    val message by vm.message.collectAsState()
    val busy by vm.busy.collectAsState()
    val running by vm.running.collectAsState()
    val exporting by vm.exporting.collectAsState()
    val preparedZip by vm.preparedZip.collectAsState()
    // The view model refuses these while work runs; the controls say so beforehand.
    val working = running || exporting
    val idle = !working && !busy
    var overwrite by rememberSaveable { mutableStateOf(false) }
    val pendingFile = remember { mutableStateOf<File?>(null) }
    val scroll = rememberScrollState()

    LaunchedEffect(vm) { vm.manager.getWorkInfosForUniqueWorkFlow("exports").collect(ExportWorkCollector(vm)) }
    LaunchedEffect(vm) { vm.manager.getWorkInfosForUniqueWorkFlow("photos").collect(RunningWorkCollector(vm)) }
    LaunchedEffect(active) { resetScroll(scroll) }

    val picker = rememberLauncherForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) { vm.import(it) }
    val folder = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocumentTree()) { uri ->
        uri?.let { vm.export("folder", it) }
    }
    val zip = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/zip")) { uri ->
        uri?.let { vm.export("zip", it) }
    }
    val legacyGallery = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) vm.task { saveLegacyToGallery(vm, pendingFile) }
    }

    MaterialTheme {
        Surface {
            Column(
                Modifier.safeDrawingPadding().verticalScroll(scroll).padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Image(painterResource(R.drawable.ic_evbevo), contentDescription = null, Modifier.size(40.dp))
                    Text("EvbeVo", style = MaterialTheme.typography.headlineSmall)
                }
                message?.let { Text(it, color = MaterialTheme.colorScheme.primary) }
                if (busy || working) {
                    Text(if (running) "Procesando fotografías…" else if (exporting) "Exportando…" else "Trabajando…")
                    LinearProgressIndicator(Modifier.fillMaxWidth())
                }
                FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Action("Importar fotos", idle) { picker.launch(arrayOf("image/*")) }
                    Action("Quitar seleccionadas", !working && selected.value.isNotEmpty()) { vm.remove(selected.value) }
                    Action("Compartir seleccionadas") { vm.task { shareSelectedPhotos(context, vm, selected) } }
                }

                Text("Fotografías (${session.photos.size})", style = MaterialTheme.typography.titleMedium)
                session.photos.forEach { photo -> PhotoRow(vm, photo, photo.id in selected.value, photo.id == active, idle) }

                session.photos.firstOrNull { it.id == active }?.let { photo -> Editor(vm, photo, effective(photo, session.global), working) }

                HorizontalDivider()
                Text("Ajustes globales", style = MaterialTheme.typography.titleMedium)
                Choices(Frame.entries, draft.frame, { it.label }) { vm.draft.value = draft.copy(frame = it) }
                Choices(listOf(2048, 1600, 1200, 1024), draft.side, { "$it px" }) { vm.draft.value = draft.copy(side = it) }
                Choices(listOf(5, 3, 2, 1), draft.maxMb, { "$it MB" }) { vm.draft.value = draft.copy(maxMb = it) }
                Text("Calidad inicial: ${draft.quality}")
                Slider(
                    draft.quality.toFloat(), { vm.draft.value = draft.copy(quality = it.roundToInt()) },
                    valueRange = 48f..100f, steps = 51,
                )
                Labelled("Ampliar si el original es menor", draft.upscale) { vm.draft.value = draft.copy(upscale = it) }
                Labelled("Sobrescribir ajustes individuales", overwrite) { overwrite = it }
                FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Action("Aplicar a todas", !working) { vm.apply(true, overwrite) }
                    Action("Aplicar a la selección", !working && selected.value.isNotEmpty()) { vm.apply(false, overwrite) }
                }

                HorizontalDivider()
                FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Action("Procesar grupo", idle) { vm.process() }
                    Action("Reintentar fallidas", idle) { vm.process(retry = true) }
                    Action("Cancelar", working || busy) { vm.cancel() }
                }
                FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Action("Exportar a carpeta", idle) { folder.launch(null) }
                    Action("Guardar ZIP", idle) { zip.launch("evbevo.zip") }
                    Action("Preparar ZIP", idle) { vm.export("shareZip") }
                    preparedZip?.let { file -> Action("Compartir ZIP") { vm.task { shareZip(context, vm, file) } } }
                }
                session.photos.firstOrNull { it.id == active && it.phase == Phase.DONE }?.result?.let { result ->
                    Text("Resultado de la foto activa", style = MaterialTheme.typography.titleMedium)
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        Action("Abrir JPEG") { vm.task { openJpeg(context, vm, result) } }
                        Action("Compartir JPEG") { vm.task { shareJpeg(context, vm, result) } }
                        Action("Guardar en galería") { vm.task { saveToGallery(vm, result, legacyGallery, pendingFile) } }
                    }
                }
            }
        }
    }
}

@Composable
private fun PhotoRow(vm: PhotoEditorViewModel, photo: Photo, checked: Boolean, isActive: Boolean, idle: Boolean) {
    Row(
        Modifier.fillMaxWidth().background(if (isActive) MaterialTheme.colorScheme.secondaryContainer else Color.Transparent),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Checkbox(checked, { vm.select(photo.id) })
        Column(Modifier.weight(1f).clickable { vm.active.value = photo.id }.padding(4.dp)) {
            Text(photo.name)
            Text(photo.phase.label + if (photo.reviewed) " · encuadre confirmado" else "")
            photo.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            photo.result?.let { Text("${"%.2f".format(it.bytes / 1_000_000.0)} MB · ${it.dimensions.width}×${it.dimensions.height} px · calidad ${it.quality}") }
        }
        Action("Procesar esta foto", idle) { vm.process(single = photo.id) }
    }
}

/** Encuadre de la foto activa: vista previa colocada como la colocará CropEngine y gestos en SQUARE. */
@Composable
private fun Editor(vm: PhotoEditorViewModel, photo: Photo, stored: Settings, working: Boolean) {
    val settings = remember(photo.id, stored) { mutableStateOf(stored) }
    val source = photo.original
    val preview by produceState<Bitmap?>(null, photo.id) { value = runCatching { vm.preview(photo, 1024) }.getOrNull() }
    DisposableEffect(photo.id) { EditorDisposableEffect() }
    LaunchedEffect(settings) { snapshotFlow { settings.value }.collect { vm.edit(photo.id, it) } }

    Text("Encuadre: ${photo.name}", style = MaterialTheme.typography.titleMedium)
    val bitmap = preview
    if (source == null || bitmap == null) {
        Text("Sin vista previa.")
    } else {
        val current = settings.value
        val output = CropEngine.dimensions(source, current)
        val handler = remember(settings, working) { EditorGestureHandler(!working, source, settings) }
        Canvas(
            Modifier.fillMaxWidth().aspectRatio(output.width.toFloat() / output.height).clipToBounds()
                .background(Color.Black).pointerInput(handler, handler).semantics { contentDescription = "Vista previa del encuadre" }
        ) {
            val p = CropEngine.placement(source, output, current)
            val k = size.width / output.width
            drawImage(
                bitmap.asImageBitmap(),
                dstOffset = IntOffset((p.x * k).roundToInt(), (p.y * k).roundToInt()),
                dstSize = IntSize((p.width * k).roundToInt(), (p.height * k).roundToInt()),
            )
        }
        Text("${current.frame.label} · ${output.width}×${output.height} px · zoom ${"%.2f".format(current.zoom)}")
    }
    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Action("Confirmar encuadre", !working) { vm.confirm(photo.id, settings.value) }
        Action("Revisar siguiente") { vm.reviewNext() }
        Action("Ajustes propios", !working) { vm.individual(photo.id, settings.value) }
        Action("Usar ajustes globales", !working && photo.own != null) { vm.individual(photo.id, null) }
    }
}

@Composable
private fun Action(text: String, enabled: Boolean = true, onClick: () -> Unit) {
    OutlinedButton(onClick, enabled = enabled) { Text(text) }
}

@Composable
private fun <T> Choices(options: List<T>, chosen: T, label: (T) -> String, onChoose: (T) -> Unit) {
    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        options.forEach { option -> FilterChip(option == chosen, { onChoose(option) }, { Text(label(option)) }) }
    }
}

@Composable
private fun Labelled(text: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(
        Modifier.toggleable(checked, onValueChange = onChange),
        verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Switch(checked, null)
        Text(text)
    }
}
