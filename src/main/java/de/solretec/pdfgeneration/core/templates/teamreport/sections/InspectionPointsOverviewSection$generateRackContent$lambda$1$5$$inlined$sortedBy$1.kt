package de.solretec.pdfgeneration.core.templates.teamreport.sections
